/*
 * Holds the statistics for one detected pattern as an immutable value whose fields are checked
 * against each other when it is built. Callers reach it only through the public secondary
 * constructor and the explicit copy. Both derive percentage from observedCount and sampleSize,
 * pass the confounder list through ownedImmutableList and run the full set of require checks. The
 * private primary constructor only stores values, so anything built directly through it skips
 * validation. A failed check throws IllegalArgumentException with that check's message.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Duration
import java.time.Instant

/**
 * Because the primary constructor is private, this annotation keeps the generated copy private
 * too. The only public copy is then the explicit one below, so a caller can never set percentage
 * or skip the checks.
 */
@ConsistentCopyVisibility
data class PatternMetrics private constructor(
    val observedCount: Int,
    val supportingEntryCount: Int?,
    val percentage: Double?,
    val rank: Int?,
    val expectedCount: Double?,
    val lift: Double?,
    val effectSize: Double?,
    val rawProbability: Double?,
    val fdrAdjustedProbability: Double?,
    val permutationCount: Int?,
    val extremePermutationCount: Int?,
    val sampleSize: Int,
    val firstOccurrence: Instant?,
    val lastOccurrence: Instant?,
    val recurrenceSpanDays: Long?,
    val averageSignificance: Double?,
    val rawLift: Double?,
    val adjustedLift: Double?,
    val robustness: Double?,
    val testedConfounders: List<String>,
    val dominantConfounder: String?,
    val prospectiveStatus: ProspectiveStatus,
    val prospectiveMetrics: ProspectiveMetrics?,
    val discoveryCheckpoint: PatternDiscoveryCheckpoint?,
    val attentionEffect: AttentionEffectMetrics?,
    private val immutableMarker: PatternsImmutableMarker,
) {
    /**
     * Kotlin runs the delegation to the primary constructor first, and only then does this body
     * validate the caller's arguments. Percentage is not a parameter here, so it is always derived
     * from observedCount and sampleSize.
     */
    constructor(
        observedCount: Int,
        supportingEntryCount: Int? = null,
        rank: Int? = null,
        expectedCount: Double? = null,
        lift: Double? = null,
        effectSize: Double? = null,
        rawProbability: Double? = null,
        fdrAdjustedProbability: Double? = null,
        permutationCount: Int? = null,
        extremePermutationCount: Int? = null,
        sampleSize: Int,
        firstOccurrence: Instant? = null,
        lastOccurrence: Instant? = null,
        recurrenceSpanDays: Long? = null,
        averageSignificance: Double? = null,
        rawLift: Double? = null,
        adjustedLift: Double? = null,
        robustness: Double? = null,
        testedConfounders: List<String> = emptyList(),
        dominantConfounder: String? = null,
        prospectiveStatus: ProspectiveStatus = ProspectiveStatus.NotEnoughFutureData,
        prospectiveMetrics: ProspectiveMetrics? = null,
        discoveryCheckpoint: PatternDiscoveryCheckpoint? = null,
        attentionEffect: AttentionEffectMetrics? = null,
    ) : this(
        observedCount,
        supportingEntryCount,
        derivedPercentage(observedCount, sampleSize),
        rank,
        expectedCount,
        lift,
        effectSize,
        rawProbability,
        fdrAdjustedProbability,
        permutationCount,
        extremePermutationCount,
        sampleSize,
        firstOccurrence,
        lastOccurrence,
        recurrenceSpanDays,
        averageSignificance,
        rawLift,
        adjustedLift,
        robustness,
        testedConfounders.ownedImmutableList(),
        dominantConfounder,
        prospectiveStatus,
        prospectiveMetrics,
        discoveryCheckpoint,
        attentionEffect,
        PatternsImmutableMarker,
    ) {
        require(observedCount >= 0) { "Observed count must not be negative" }
        require(sampleSize >= 0) { "Sample size must not be negative" }
        // Together with the two checks above, a sampleSize of 0 allows only an observedCount of 0.
        require(observedCount <= sampleSize) {
            "Observed count must not exceed sample size"
        }
        // The next two checks bound a present supportingEntryCount between observedCount and twice
        // observedCount. Since it must also be positive, observedCount must be at least 1 whenever
        // supportingEntryCount is given.
        require(supportingEntryCount == null || supportingEntryCount > 0) {
            "Supporting entry count must be positive when present"
        }
        require(
            supportingEntryCount == null ||
                supportingEntryCount >= observedCount,
        ) {
            "Supporting entry count must not be lower than observed count"
        }
        // Doubling in Long keeps the bound from overflowing Int for large counts. For
        // observedCount 3, supportingEntryCount may be 3 through 6, and 7 is rejected.
        require(
            supportingEntryCount == null ||
                supportingEntryCount <= observedCount.toLong() * 2L,
        ) {
            "Supporting entry count must not exceed twice the observed count"
        }
        // Ranks start at 1, so 0 and negative ranks are rejected.
        require(rank == null || rank > 0) {
            "Rank must be positive when present"
        }
        requireFiniteNonNegative("Expected count", expectedCount)
        // A null expected count passes. With sampleSize 40, an expected count of 40.0 is accepted
        // and 40.5 is rejected.
        require(
            expectedCount == null || expectedCount <= sampleSize.toDouble(),
        ) { "Expected count must not exceed sample size" }
        requireFiniteNonNegative("Lift", lift)
        requireFiniteNonNegative("Effect size", effectSize)
        requireProbability("Raw probability", rawProbability)
        requireProbability("FDR-adjusted probability", fdrAdjustedProbability)
        // The ordering is compared only when both values are present. For example, raw 0.01 with
        // adjusted 0.04 passes, while adjusted 0.005 fails.
        require(
            rawProbability == null ||
                fdrAdjustedProbability == null ||
                fdrAdjustedProbability >= rawProbability,
        ) { "FDR-adjusted probability must not be lower than raw probability" }
        // The two counts must be both null or both set. A permutation count given alone is
        // rejected here rather than by the range check below.
        require((permutationCount == null) == (extremePermutationCount == null)) {
            "Permutation and extreme counts must be present together"
        }
        // A zero permutation count fails here, which keeps the range below from collapsing to
        // 0..0.
        require(permutationCount == null || permutationCount > 0) {
            "Permutation count must be positive when present"
        }
        // The non-null test repeats the pairing rule so the compiler can smart-cast. With 1000
        // permutations, extreme counts from 0 through 1000 pass and 1001 fails.
        require(
            permutationCount == null ||
                (extremePermutationCount != null &&
                    extremePermutationCount in 0..permutationCount),
        ) { "Extreme permutation count must be within permutation count" }
        require((firstOccurrence == null) == (lastOccurrence == null)) {
            "First and last occurrence must be present together"
        }
        // With the previous check, the three occurrence fields are either all null or all set. The
        // block below therefore runs exactly when firstOccurrence is present.
        require((firstOccurrence == null) == (recurrenceSpanDays == null)) {
            "Occurrences and recurrence span must be present together"
        }
        if (firstOccurrence != null && lastOccurrence != null && recurrenceSpanDays != null) {
            // Checking the order first guarantees the duration compared below is never negative.
            require(!lastOccurrence.isBefore(firstOccurrence)) {
                "Last occurrence must not be before first occurrence"
            }
            require(recurrenceSpanDays >= 0L) {
                "Recurrence span must not be negative"
            }
            // Duration.toDays truncates toward zero, so occurrences 47 hours apart need a
            // recurrenceSpanDays of 1, not 2.
            require(
                Duration.between(
                    firstOccurrence,
                    lastOccurrence,
                ).toDays() == recurrenceSpanDays,
            ) { "Recurrence span must match first and last occurrence" }
        }
        // Null passes. Infinite and NaN values are rejected before the value is tested against
        // SIGNIFICANCE_RANGE.
        require(
            averageSignificance == null ||
                (averageSignificance.isFinite() &&
                    averageSignificance in SIGNIFICANCE_RANGE),
        ) { "Average significance must be finite and within 1 through 5" }
        requireFiniteNonNegative("Raw lift", rawLift)
        requireFiniteNonNegative("Adjusted lift", adjustedLift)
        requireUnitInterval("Robustness", robustness)
        // This validates the caller's list, while the stored field holds what ownedImmutableList
        // returned for that list.
        requireNonBlankUnique("Tested confounder", testedConfounders)
        require(
            dominantConfounder == null || dominantConfounder.isNotBlank(),
        ) { "Dominant confounder must not be blank" }
        // With the default empty confounder list, any non-null dominant confounder fails here. It
        // can only be named alongside a list that contains it.
        require(
            dominantConfounder == null ||
                dominantConfounder in testedConfounders,
        ) { "Dominant confounder must be one of the tested confounders" }
        // prospectiveStatus is not tied to these two fields. A status can be set while both are
        // null, as with the default NotEnoughFutureData.
        require(
            (prospectiveMetrics == null) ==
                (discoveryCheckpoint == null),
        ) {
            "Prospective metrics and discovery checkpoint must be present together"
        }
    }

    // Goes through the public constructor so the percentage is derived and all checks run again.
    fun copy(
        observedCount: Int = this.observedCount,
        supportingEntryCount: Int? = this.supportingEntryCount,
        rank: Int? = this.rank,
        expectedCount: Double? = this.expectedCount,
        lift: Double? = this.lift,
        effectSize: Double? = this.effectSize,
        rawProbability: Double? = this.rawProbability,
        fdrAdjustedProbability: Double? = this.fdrAdjustedProbability,
        permutationCount: Int? = this.permutationCount,
        extremePermutationCount: Int? = this.extremePermutationCount,
        sampleSize: Int = this.sampleSize,
        firstOccurrence: Instant? = this.firstOccurrence,
        lastOccurrence: Instant? = this.lastOccurrence,
        recurrenceSpanDays: Long? = this.recurrenceSpanDays,
        averageSignificance: Double? = this.averageSignificance,
        rawLift: Double? = this.rawLift,
        adjustedLift: Double? = this.adjustedLift,
        robustness: Double? = this.robustness,
        testedConfounders: List<String> = this.testedConfounders,
        dominantConfounder: String? = this.dominantConfounder,
        prospectiveStatus: ProspectiveStatus = this.prospectiveStatus,
        prospectiveMetrics: ProspectiveMetrics? = this.prospectiveMetrics,
        discoveryCheckpoint: PatternDiscoveryCheckpoint? = this.discoveryCheckpoint,
        attentionEffect: AttentionEffectMetrics? = this.attentionEffect,
    ): PatternMetrics = PatternMetrics(
        observedCount,
        supportingEntryCount,
        rank,
        expectedCount,
        lift,
        effectSize,
        rawProbability,
        fdrAdjustedProbability,
        permutationCount,
        extremePermutationCount,
        sampleSize,
        firstOccurrence,
        lastOccurrence,
        recurrenceSpanDays,
        averageSignificance,
        rawLift,
        adjustedLift,
        robustness,
        testedConfounders,
        dominantConfounder,
        prospectiveStatus,
        prospectiveMetrics,
        discoveryCheckpoint,
        attentionEffect,
    )
}
