/*
 * Holds the before and after window counts for one attention effect. It validates them at
 * construction and derives from them weekly rates, their ratio and the after share.
 */
package com.meldelia.app.core.analysis.patterns

import java.time.Duration
import java.time.Instant

data class AttentionEffectMetrics(
    val firstRecordedAt: Instant,
    val activeRecurrenceAt: Instant,
    val matchedWindow: Duration,
    val beforeOccurrenceCount: Int,
    val afterOccurrenceCount: Int,
    val classification: AttentionEffectClassification,
) {
    init {
        require(!matchedWindow.isZero && !matchedWindow.isNegative) { "Attention matched window must be positive" }
        require(beforeOccurrenceCount > 0) { "Attention before occurrence count must be positive" }
        require(afterOccurrenceCount > 0) { "Attention after occurrence count must be positive" }
        require(!activeRecurrenceAt.isBefore(firstRecordedAt)) { "Attention recurrence must not precede the first recorded occurrence" }
    }

    val beforeRatePerWeek: Double
        get() = beforeOccurrenceCount / matchedWindow.toWeeksFraction()

    val afterRatePerWeek: Double
        get() = afterOccurrenceCount / matchedWindow.toWeeksFraction()

    /**
     * Matches the ratio the analyzer classified, and equals afterRatePerWeek divided by
     * beforeRatePerWeek because both rates use the same window.
     */
    val rateRatio: Double
        get() = afterOccurrenceCount.toDouble() / beforeOccurrenceCount.toDouble()

    /**
     * Fraction of windowed occurrences that fall after activation: 2 before and 6 after give 0.75.
     */
    val afterShare: Double
        get() = afterOccurrenceCount.toDouble() /
            (beforeOccurrenceCount + afterOccurrenceCount).toDouble()
}
