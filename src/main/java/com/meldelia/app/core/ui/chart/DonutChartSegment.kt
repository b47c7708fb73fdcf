/*
 * Donut slice whose constructor rejects blank keys and negative or non-finite values.
 */
package com.meldelia.app.core.ui.chart

data class DonutChartSegment(
    val key: String,
    val value: Double,
) {
    init {
        require(key.isNotBlank()) { "Donut chart keys must not be blank" }
        require(value.isFinite() && value >= 0.0) {
            "Donut chart values must be finite and non-negative"
        }
    }
}
