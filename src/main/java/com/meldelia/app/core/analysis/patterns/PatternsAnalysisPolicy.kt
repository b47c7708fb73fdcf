/*
 * Defines the thresholds that gate Patterns analysis: entry counts that unlock capability tiers,
 * occurrence and score minimums for evidence stages, permutation counts, probability and
 * robustness cutoffs, time windows and attention ratios. Callers build it through the public
 * constructor, which copies the two list arguments into owned immutable lists and then delegates
 * to the private primary constructor, whose init block validates every value. capabilityFor and
 * nextCapabilityEntryCount read the same entry thresholds, and Production holds one fixed, valid
 * set of values.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Duration

/**
 * NaN and infinities fail isFinite, and both 0.0 and 1.0 are accepted.
 */
internal fun requireUnitThreshold(
    label: String,
    value: Double,
) {
    require(value.isFinite() && value in 0.0..1.0) { "$label threshold must be finite and within 0 through 1" }
}

/**
 * Delegates, so probability thresholds follow exactly the unit-interval rule.
 */
internal fun requireProbabilityThreshold(
    label: String,
    value: Double,
) {
    requireUnitThreshold(label, value)
}

/**
 * Each value must lie in 0 through 1 and be strictly greater than the one before it: 0.35, 0.50,
 * 0.70, 0.85 passes, and 0.5 followed by 0.5 fails. Zero or one value passes the ordering check
 * trivially, and the error message always says "Score".
 */
internal fun requireOrderedUnitThresholds(vararg values: Double) {
    values.forEach { requireUnitThreshold("Score", it) }
    require((1 until values.size).all { values[it - 1] < values[it] }) {
        "Score thresholds must be strictly increasing"
    }
}

@ConsistentCopyVisibility
data class PatternsAnalysisPolicy private constructor(
    val policyVersion: Int,
    val descriptiveMinimumEntries: Int,
    val preliminaryMinimumEntries: Int,
    val permutationMinimumEntries: Int,
    val robustnessMinimumEntries: Int,
    val highlyConsistentMinimumEntries: Int,
    val associationMinimumOccurrences: Int,
    val supportedMinimumOccurrences: Int,
    val strongMinimumOccurrences: Int,
    val highlyConsistentMinimumOccurrences: Int,
    val emergingScoreThreshold: Double,
    val supportedScoreThreshold: Double,
    val strongScoreThreshold: Double,
    val highlyConsistentScoreThreshold: Double,
    val routinePermutationCount: Int,
    val confirmationPermutationCount: Int,
    val topConfirmationLimit: Int,
    val trendWindowsDays: List<Int>,
    val burstWindows: List<Duration>,
    val strongAdjustedProbabilityThreshold: Double,
    val supportedAdjustedProbabilityThreshold: Double,
    val highlyConsistentAdjustedProbabilityThreshold: Double,
    val strongRobustnessThreshold: Double,
    val highlyConsistentRobustnessThreshold: Double,
    val highlyConsistentSpanDays: Long,
    val redundancyJaccardThreshold: Double,
    val contextLiftDifferenceThreshold: Double,
    val minimumInsightOccurrences: Int,
    val maximumInsightsPerSection: Int,
    val attentionMinimumMatchedWindow: Duration,
    val attentionMinimumBeforeOccurrences: Int,
    val attentionMinimumAfterOccurrences: Int,
    val attentionNoChangeLowerRatio: Double,
    val attentionModestIncreaseRatio: Double,
    val attentionSubstantialIncreaseRatio: Double,
    private val immutableMarker: PatternsAnalysisPolicyMarker
) {
    // Public entry point: the list arguments are copied into owned immutable lists.
    constructor(
        policyVersion: Int,
        descriptiveMinimumEntries: Int,
        preliminaryMinimumEntries: Int,
        permutationMinimumEntries: Int,
        robustnessMinimumEntries: Int,
        highlyConsistentMinimumEntries: Int,
        associationMinimumOccurrences: Int,
        supportedMinimumOccurrences: Int,
        strongMinimumOccurrences: Int,
        highlyConsistentMinimumOccurrences: Int,
        emergingScoreThreshold: Double,
        supportedScoreThreshold: Double,
        strongScoreThreshold: Double,
        highlyConsistentScoreThreshold: Double,
        routinePermutationCount: Int,
        confirmationPermutationCount: Int,
        topConfirmationLimit: Int,
        trendWindowsDays: List<Int>,
        burstWindows: List<Duration>,
        strongAdjustedProbabilityThreshold: Double,
        supportedAdjustedProbabilityThreshold: Double,
        highlyConsistentAdjustedProbabilityThreshold: Double,
        strongRobustnessThreshold: Double,
        highlyConsistentRobustnessThreshold: Double,
        highlyConsistentSpanDays: Long,
        redundancyJaccardThreshold: Double,
        contextLiftDifferenceThreshold: Double,
        minimumInsightOccurrences: Int = 2,
        maximumInsightsPerSection: Int = 20,
        attentionMinimumMatchedWindow: Duration = Duration.ofDays(28),
        attentionMinimumBeforeOccurrences: Int = 3,
        attentionMinimumAfterOccurrences: Int = 3,
        attentionNoChangeLowerRatio: Double = 0.8,
        attentionModestIncreaseRatio: Double = 1.25,
        attentionSubstantialIncreaseRatio: Double = 2.0
    ) : this(
        policyVersion,
        descriptiveMinimumEntries,
        preliminaryMinimumEntries,
        permutationMinimumEntries,
        robustnessMinimumEntries,
        highlyConsistentMinimumEntries,
        associationMinimumOccurrences,
        supportedMinimumOccurrences,
        strongMinimumOccurrences,
        highlyConsistentMinimumOccurrences,
        emergingScoreThreshold,
        supportedScoreThreshold,
        strongScoreThreshold,
        highlyConsistentScoreThreshold,
        routinePermutationCount,
        confirmationPermutationCount,
        topConfirmationLimit,
        ownedImmutableList(trendWindowsDays),
        ownedImmutableList(burstWindows),
        strongAdjustedProbabilityThreshold,
        supportedAdjustedProbabilityThreshold,
        highlyConsistentAdjustedProbabilityThreshold,
        strongRobustnessThreshold,
        highlyConsistentRobustnessThreshold,
        highlyConsistentSpanDays,
        redundancyJaccardThreshold,
        contextLiftDifferenceThreshold,
        minimumInsightOccurrences,
        maximumInsightsPerSection,
        attentionMinimumMatchedWindow,
        attentionMinimumBeforeOccurrences,
        attentionMinimumAfterOccurrences,
        attentionNoChangeLowerRatio,
        attentionModestIncreaseRatio,
        attentionSubstantialIncreaseRatio,
        PatternsAnalysisPolicyMarker
    )

    // Runs on every construction path, so an invalid combination fails with
    // IllegalArgumentException at creation.
    init {
        require(policyVersion > 0) { "Policy version must be positive" }
        // zipWithNext checks each adjacent pair; requiring the lower value of every pair to be
        // positive and strictly smaller makes all five positive and increasing, as in Production's
        // 5, 15, 30, 50, 100.
        require(
            listOf(
                descriptiveMinimumEntries,
                preliminaryMinimumEntries,
                permutationMinimumEntries,
                robustnessMinimumEntries,
                highlyConsistentMinimumEntries
            ).zipWithNext().all { (lower, upper) -> lower > 0 && lower < upper }
        ) { "Entry capability thresholds must be positive and strictly increasing" }
        // Same rule for occurrence minimums, as in 3, 5, 8, 12.
        require(
            listOf(
                associationMinimumOccurrences,
                supportedMinimumOccurrences,
                strongMinimumOccurrences,
                highlyConsistentMinimumOccurrences
            ).zipWithNext().all { (lower, upper) -> lower > 0 && lower < upper }
        ) { "Occurrence thresholds must be positive and strictly increasing" }
        requireOrderedUnitThresholds(
            emergingScoreThreshold,
            supportedScoreThreshold,
            strongScoreThreshold,
            highlyConsistentScoreThreshold
        )
        require(routinePermutationCount > 0) { "Routine permutation count must be positive" }
        // The confirmation count may equal the routine count but never fall below it; Production
        // uses 1,000 and 10,000.
        require(confirmationPermutationCount >= routinePermutationCount) {
            "Confirmation permutation count must not be below routine count"
        }
        require(topConfirmationLimit > 0) { "Top confirmation limit must be positive" }
        require(trendWindowsDays.isNotEmpty() && trendWindowsDays.all { it > 0 }) {
            "Trend windows must be positive"
        }
        require(trendWindowsDays.distinct().size == trendWindowsDays.size) {
            "Trend windows must be unique"
        }
        // Each window must be strictly positive, so a zero or negative Duration fails.
        require(burstWindows.isNotEmpty() && burstWindows.all { !it.isZero && !it.isNegative }) {
            "Burst windows must be positive"
        }
        require(burstWindows.distinct().size == burstWindows.size) {
            "Burst windows must be unique"
        }
        requireProbabilityThreshold("Strong adjusted probability", strongAdjustedProbabilityThreshold)
        requireProbabilityThreshold("Supported adjusted probability", supportedAdjustedProbabilityThreshold)
        requireProbabilityThreshold(
            "Highly-consistent adjusted probability",
            highlyConsistentAdjustedProbabilityThreshold
        )
        // Stricter stages need lower adjusted probabilities, so the order is highly-consistent ≤
        // strong ≤ supported, as in 0.01 ≤ 0.05 ≤ 0.10.
        require(supportedAdjustedProbabilityThreshold >= strongAdjustedProbabilityThreshold) {
            "Supported adjusted probability threshold must be at least the strong threshold"
        }
        require(strongAdjustedProbabilityThreshold >= highlyConsistentAdjustedProbabilityThreshold) {
            "Strong adjusted probability threshold must be at least the highly-consistent threshold"
        }
        requireUnitThreshold("Strong robustness", strongRobustnessThreshold)
        requireUnitThreshold("Highly-consistent robustness", highlyConsistentRobustnessThreshold)
        // Robustness runs the other way, so the stricter stage needs the higher value, as in 0.75
        // ≥ 0.60.
        require(highlyConsistentRobustnessThreshold >= strongRobustnessThreshold) {
            "Highly-consistent robustness threshold must be at least the strong threshold"
        }
        require(highlyConsistentSpanDays >= 0) { "Highly-consistent span must not be negative" }
        requireUnitThreshold("Redundancy Jaccard", redundancyJaccardThreshold)
        requireUnitThreshold("Context lift difference", contextLiftDifferenceThreshold)
        require(minimumInsightOccurrences > 0) { "Insight occurrence minimum must be positive" }
        require(maximumInsightsPerSection > 0) { "Insight section limit must be positive" }
        require(!attentionMinimumMatchedWindow.isZero && !attentionMinimumMatchedWindow.isNegative) {
            "Attention matched-window minimum must be positive"
        }
        require(attentionMinimumBeforeOccurrences > 0) {
            "Attention before-occurrence minimum must be positive"
        }
        require(attentionMinimumAfterOccurrences > 0) {
            "Attention after-occurrence minimum must be positive"
        }
        // These ratios are only bounded below by zero and are not capped at one, unlike the unit
        // thresholds.
        require(
            listOf(
                attentionNoChangeLowerRatio,
                attentionModestIncreaseRatio,
                attentionSubstantialIncreaseRatio
            ).all { it.isFinite() && it > 0.0 }
        ) { "Attention rate-ratio thresholds must be finite and positive" }
        // Production's 0.8, 1.25 and 2.0 satisfy the strict ordering.
        require(
            attentionNoChangeLowerRatio < attentionModestIncreaseRatio &&
                attentionModestIncreaseRatio < attentionSubstantialIncreaseRatio
        ) { "Attention rate-ratio thresholds must be strictly increasing" }
    }

    // Checks from the highest tier down, so the first threshold met wins: with Production values 4
    // entries give TotalsOnly, 20 give Preliminary, 40 give Relationships and 50 or more give
    // Robust. highlyConsistentMinimumEntries does not affect the tier.
    fun capabilityFor(entryCount: Int): AnalysisCapability {
        require(entryCount >= 0) { "Entry count must not be negative" }
        return when {
            entryCount >= robustnessMinimumEntries -> AnalysisCapability.Robust
            entryCount >= permutationMinimumEntries -> AnalysisCapability.Relationships
            entryCount >= preliminaryMinimumEntries -> AnalysisCapability.Preliminary
            entryCount >= descriptiveMinimumEntries -> AnalysisCapability.Descriptive
            else -> AnalysisCapability.TotalsOnly
        }
    }

    // Returns the entry count at which the next tier from capabilityFor begins, or null once the
    // Robust threshold is reached; with Production values 20 entries give 30 and 49 give 50.
    fun nextCapabilityEntryCount(entryCount: Int): Int? {
        require(entryCount >= 0) { "Entry count must not be negative" }
        return when {
            entryCount < descriptiveMinimumEntries -> descriptiveMinimumEntries
            entryCount < preliminaryMinimumEntries -> preliminaryMinimumEntries
            entryCount < permutationMinimumEntries -> permutationMinimumEntries
            entryCount < robustnessMinimumEntries -> robustnessMinimumEntries
            else -> null
        }
    }

    companion object {
        /**
         * Every value here satisfies the init checks, so initializing the companion does not
         * throw.
         */
        val Production = PatternsAnalysisPolicy(
            policyVersion = 1,
            descriptiveMinimumEntries = 5,
            preliminaryMinimumEntries = 15,
            permutationMinimumEntries = 30,
            robustnessMinimumEntries = 50,
            highlyConsistentMinimumEntries = 100,
            associationMinimumOccurrences = 3,
            supportedMinimumOccurrences = 5,
            strongMinimumOccurrences = 8,
            highlyConsistentMinimumOccurrences = 12,
            emergingScoreThreshold = 0.35,
            supportedScoreThreshold = 0.50,
            strongScoreThreshold = 0.70,
            highlyConsistentScoreThreshold = 0.85,
            routinePermutationCount = 1000,
            confirmationPermutationCount = 10_000,
            topConfirmationLimit = 3,
            trendWindowsDays = listOf(30, 90),
            burstWindows = listOf(
                Duration.ofHours(24),
                Duration.ofDays(3),
                Duration.ofDays(7),
                Duration.ofDays(30)
            ),
            strongAdjustedProbabilityThreshold = 0.05,
            supportedAdjustedProbabilityThreshold = 0.10,
            highlyConsistentAdjustedProbabilityThreshold = 0.01,
            strongRobustnessThreshold = 0.60,
            highlyConsistentRobustnessThreshold = 0.75,
            highlyConsistentSpanDays = 90,
            redundancyJaccardThreshold = 0.80,
            contextLiftDifferenceThreshold = 0.25,
            minimumInsightOccurrences = 2,
            maximumInsightsPerSection = 20,
            attentionMinimumMatchedWindow = Duration.ofDays(28),
            attentionMinimumBeforeOccurrences = 3,
            attentionMinimumAfterOccurrences = 3,
            attentionNoChangeLowerRatio = 0.8,
            attentionModestIncreaseRatio = 1.25,
            attentionSubstantialIncreaseRatio = 2.0
        )
    }
}
