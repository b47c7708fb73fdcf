package com.meldelia.app.core.analysis.patterns

internal fun requireUnitThreshold(
    label: String,
    value: Double,
) {
    require(value.isFinite() && value in 0.0..1.0) { "$label threshold must be finite and within 0 through 1" }
}

internal fun requireProbabilityThreshold(
    label: String,
    value: Double,
) {
    requireUnitThreshold(label, value)
}

/**
 * Each value must lie in 0..1 and be above the one before it, so 0.2, 0.5, 0.5 fails.
 */
internal fun requireOrderedUnitThresholds(vararg values: Double) {
    values.forEach { requireUnitThreshold("Score", it) }
    require((1 until values.size).all { values[it - 1] < values[it] }) {
        "Score thresholds must be strictly increasing"
    }
}
