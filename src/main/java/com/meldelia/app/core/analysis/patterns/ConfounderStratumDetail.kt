/*
 * Stores the counts for one stratum of a confounder split. Init checks that the counts nest inside
 * the stratum and that expectedCount equals the independence estimate from its marginals.
 */
package com.meldelia.app.core.analysis.patterns

import kotlin.math.abs
import kotlin.math.max

data class ConfounderStratumDetail(
    val key: String,
    val entryCount: Int,
    val triggerCount: Int,
    val matchingCount: Int,
    val observedCount: Int,
    val expectedCount: Double
) {
    init {
        requireNormalizedRelationshipKey("Stratum", key)
        require(entryCount > 0) { "Stratum entry count must be positive" }
        require(triggerCount in 0..entryCount) { "Stratum trigger count is out of range" }
        require(matchingCount in 0..entryCount) { "Stratum matching count is out of range" }
        // An entry is observed only when it is both a trigger and a match, so observedCount cannot
        // exceed either count.
        require(observedCount in 0..minOf(triggerCount, matchingCount)) {
            "Stratum observed count is out of range"
        }
        require(
            expectedCount.isFinite() &&
                expectedCount >= 0.0 &&
                expectedCount <= entryCount
        ) { "Stratum expected count must be finite and within the stratum" }
        // For example, 10 entries with 4 triggers and 5 matches give 4 × 5 / 10 = 2.0.
        val independent = triggerCount.toDouble() * matchingCount / entryCount
        // The tolerance is absolute (1e-12) for estimates up to 1 and relative above that, which
        // absorbs floating-point rounding from a different computation order.
        require(abs(expectedCount - independent) <= 1e-12 * max(1.0, independent)) {
            "Stratum expected count must match its marginals"
        }
    }
}
