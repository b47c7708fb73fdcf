/*
 * Holds an unmodifiable copy of bar items, rejects duplicate keys, and precomputes the largest
 * value. Two models are equal when their item lists are equal.
 */
package com.meldelia.app.core.ui.chart

class BarChartModel(
    items: List<BarChartItem>,
) {
    val items: List<BarChartItem> = items.immutableSnapshot()

    // Largest item value, or 0.0 when there are no items.
    val maximumValue: Double = this.items.maxOfOrNull(BarChartItem::value) ?: 0.0

    init {
        requireUniqueKeys(this.items.map(BarChartItem::key), "Bar chart")
    }

    override fun equals(other: Any?): Boolean = other is BarChartModel && items == other.items

    override fun hashCode(): Int = items.hashCode()

    override fun toString(): String = "BarChartModel(items=$items)"
}
