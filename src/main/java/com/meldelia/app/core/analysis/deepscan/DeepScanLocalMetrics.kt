/*
 * Holds one set of local statistics: counts, optional rates and an optional first-to-last
 * occurrence window. `init` rejects any impossible combination, so code reading an instance can
 * rely on the counts, ranges and null pairings being consistent.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.Expectedness

data class DeepScanLocalMetrics(
    val observedCount: Int,
    val supportingEntryCount: Int,
    val sampleSize: Int,
    val percentage: Double?,
    val expectedCount: Double?,
    val lift: Double?,
    val effectSize: Double?,
    val connectionStrength: Int,
    val expectedness: Expectedness,
    val firstOccurrenceEpochMs: Long?,
    val lastOccurrenceEpochMs: Long?,
    val recurrenceSpanDays: Long?,
) {
    init {
        require(observedCount >= 0) { "Observed count must not be negative" }
        require(supportingEntryCount >= 0) { "Supporting entry count must not be negative" }
        require(sampleSize >= 0) { "Sample size must not be negative" }
        // For example, an observed count of 3 with a sample size of 2 fails here, while 2 of 2
        // passes.
        require(observedCount <= sampleSize) { "Observed count must not exceed sample size" }
        requireFiniteNonNegative("Percentage", percentage)
        // Percentage is a 0 to 100 scale, not a 0 to 1 fraction, so 0.5 means half of one percent.
        require(percentage == null || percentage <= 100.0) {
            "Percentage must not exceed 100"
        }
        requireFiniteNonNegative("Expected count", expectedCount)
        requireFiniteNonNegative("Lift", lift)
        requireFiniteNonNegative("Effect size", effectSize)
        require(connectionStrength in 0..100) {
            "Connection strength must be within 0..100"
        }
        // The two timestamps are either both null or both set. The next check ties the recurrence
        // span to the same nullness, so all three are present together or absent together.
        require((firstOccurrenceEpochMs == null) == (lastOccurrenceEpochMs == null)) {
            "Occurrence timestamps must be present together"
        }
        require(
            (firstOccurrenceEpochMs == null) == (recurrenceSpanDays == null)
        ) { "Occurrence timestamps and recurrence span must be present together" }
        firstOccurrenceEpochMs?.let { first ->
            val last = requireNotNull(lastOccurrenceEpochMs)
            require(first >= 0L && last >= 0L) {
                "Occurrence timestamps must not be negative"
            }
            // The span in days is only checked to be nonnegative; it is not compared with the
            // difference between `last` and `first`.
            require(last >= first) { "Last occurrence must not precede first occurrence" }
            val span = requireNotNull(recurrenceSpanDays)
            require(span >= 0L) { "Recurrence span must not be negative" }
        }
    }
}
