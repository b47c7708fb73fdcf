/*
 * Shared checks and conversions for pattern models: finiteness and unit-interval validators that
 * let null pass, blank and duplicate checks for string lists, a Duration-to-weeks conversion and a
 * proportion that is null for an empty sample.
 */
package com.meldelia.app.core.analysis.patterns

import java.time.Duration
import kotlin.ranges.ClosedFloatingPointRange

internal fun requireFiniteNonNegative(
    name: String,
    value: Double?,
) {
    // Null passes, while negative values, NaN and infinities fail.
    require(value == null || (value.isFinite() && value >= 0.0)) { "$name must be finite and nonnegative when present" }
}

internal fun requireNonBlankUnique(
    label: String,
    values: List<String>,
) {
    require(values.all { it.isNotBlank() }) { "$label values must not be blank" }
    requireUnique(label, values)
}

internal fun requireUnique(
    label: String,
    values: List<String>,
) {
    require(values.toSet().size == values.size) { "$label values must be unique" }
}

internal fun requireUnitInterval(
    label: String,
    value: Double?,
) {
    require(value == null || (value.isFinite() && value in 0.0..1.0)) { "$label must be finite and within 0 through 1 when present" }
}

internal fun requireProbability(
    label: String,
    value: Double?,
) {
    requireUnitInterval(label, value)
}

/**
 * Nanoseconds become a fraction of a second before the division by 604,800, so 3.5 days, which is
 * 302,400 seconds, gives 0.5.
 */
internal fun Duration.toWeeksFraction(): Double = (seconds + nano / NANOS_PER_SECOND) / SECONDS_PER_WEEK

/**
 * 3 of 12 gives 0.25, and a sample size of zero gives null instead of a division by zero.
 */
internal fun derivedPercentage(
    observedCount: Int,
    sampleSize: Int,
): Double? = if (sampleSize == 0) null else observedCount.toDouble() / sampleSize.toDouble()

private const val NANOS_PER_SECOND = 1_000_000_000.0

private const val SECONDS_PER_WEEK = 604_800.0

internal val SIGNIFICANCE_RANGE: ClosedFloatingPointRange<Double> = 1.0..5.0
