/*
 * Holds one discovered pattern's identity, discovery provenance and historical statistics, and
 * rejects inconsistent values when it is built. Because a data class copy also calls the primary
 * constructor, copies run through the same init checks.
 */
package com.meldelia.app.core.analysis.patterns

import java.time.Instant

/**
 * Immutable descriptor of a discovered pattern.
 *
 * It stores the pattern's identity, provenance and historical support.
 */
data class PatternDiscoveryCheckpoint(
    val patternId: String,
    val canonicalKey: String,
    val kind: PatternKind,
    val discoveredAt: Instant,
    val trainingEntryCount: Int,
    val sourceVersion: String,
    val historicalObservedCount: Int,
    val historicalExpectedCount: Double,
    val historicalLift: Double,
    val historicalEffectSize: Double,
    val historicalFdrAdjustedProbability: Double,
    val historicalRobustness: Double?,
    val historicalRecurrenceSpanDays: Long,
) {
    /**
     * Each require throws IllegalArgumentException at the first failing check, so a blank ID is
     * reported before any count problem.
     */
    init {
        require(patternId.isNotBlank()) { "Pattern ID must not be blank" }
        require(canonicalKey.isNotBlank()) { "Canonical key must not be blank" }
        require(sourceVersion.isNotBlank()) { "Source version must not be blank" }
        require(trainingEntryCount > 0) { "Training entry count must be positive" }
        // With 50 training entries, observed counts of 1 through 50 pass, while 0 or 51 throw.
        require(historicalObservedCount in 1..trainingEntryCount) {
            "Historical observed count must be positive and within training entry count"
        }
        requireFiniteNonNegative("Historical expected count", historicalExpectedCount)
        // The expected count may be fractional but must not exceed the entry count, so 50.5 fails
        // against 50 entries.
        require(historicalExpectedCount <= trainingEntryCount) {
            "Historical expected count must not exceed training entry count"
        }
        requireFiniteNonNegative("Historical lift", historicalLift)
        requireFiniteNonNegative("Historical effect size", historicalEffectSize)
        requireProbability("Historical FDR-adjusted probability", historicalFdrAdjustedProbability)
        requireUnitInterval("Historical robustness", historicalRobustness)
        // A zero-day span passes; only negative spans throw.
        require(historicalRecurrenceSpanDays >= 0) { "Historical recurrence span must not be negative" }
    }
}
