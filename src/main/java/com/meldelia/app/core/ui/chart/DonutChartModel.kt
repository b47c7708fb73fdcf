/*
 * Holds an unmodifiable copy of donut segments, rejects duplicate keys, and sums their values. The
 * sum is 0.0 when there are no segments.
 */
package com.meldelia.app.core.ui.chart

class DonutChartModel(
    segments: List<DonutChartSegment>,
) {
    val segments: List<DonutChartSegment> = segments.immutableSnapshot()
    val totalValue: Double = this.segments.sumOf(DonutChartSegment::value)

    init {
        requireUniqueKeys(this.segments.map(DonutChartSegment::key), "Donut chart")
        // Each segment is finite, but the sum can still overflow. Two segments of Double.MAX_VALUE
        // add up to Infinity.
        require(totalValue.isFinite()) { "Donut chart total must be finite" }
    }

    override fun equals(other: Any?): Boolean = other is DonutChartModel && segments == other.segments

    override fun hashCode(): Int = segments.hashCode()

    override fun toString(): String = "DonutChartModel(segments=$segments)"
}
