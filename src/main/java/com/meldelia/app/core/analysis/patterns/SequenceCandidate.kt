/*
 * Describes a candidate transition from one category key to another within a SequenceWindow. It
 * carries the observed and expected transition counts, the lift, the occurrence bounds and the
 * entry pairs behind it. Callers supply only the pairs. The public constructor flattens them into
 * supporting IDs through sequenceSupportingIds and stores both as owned immutable lists. The init
 * block then checks that the counts, pairs and IDs all agree.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Duration
import java.time.Instant

@ConsistentCopyVisibility
data class SequenceCandidate private constructor(
    val canonicalKey: String,
    val fromCategoryKey: String,
    val toCategoryKey: String,
    val window: SequenceWindow,
    val observedTransitions: Int,
    val eligibleTransitionCount: Int,
    val expectedTransitions: Double,
    val lift: Double,
    val firstOccurrence: Instant,
    val lastOccurrence: Instant,
    val evidencePairs: List<SequenceEvidence>,
    val supportingEntryIds: List<String>,
    val stageCeiling: EvidenceStage,
    private val immutableMarker: TemporalImmutableMarker,
) {
    // Public entry point; supporting IDs are derived from the evidence pairs.
    constructor(
        canonicalKey: String,
        fromCategoryKey: String,
        toCategoryKey: String,
        window: SequenceWindow,
        observedTransitions: Int,
        eligibleTransitionCount: Int,
        expectedTransitions: Double,
        lift: Double,
        firstOccurrence: Instant,
        lastOccurrence: Instant,
        evidencePairs: List<SequenceEvidence>,
        stageCeiling: EvidenceStage,
    ) : this(
        canonicalKey,
        fromCategoryKey,
        toCategoryKey,
        window,
        observedTransitions,
        eligibleTransitionCount,
        expectedTransitions,
        lift,
        firstOccurrence,
        lastOccurrence,
        evidencePairs.ownedImmutableList(),
        sequenceSupportingIds(evidencePairs).ownedImmutableList(),
        stageCeiling,
        TemporalImmutableMarker,
    )

    init {
        requireNormalizedKey(canonicalKey)
        require(fromCategoryKey.isNotBlank() && toCategoryKey.isNotBlank()) {
            "Sequence category keys must not be blank"
        }
        require(eligibleTransitionCount > 0) { "Eligible transition count must be positive" }
        // With 10 eligible transitions, observed may be 1 through 10, while 0 or 11 fails, so a
        // candidate always has at least one transition.
        require(observedTransitions in 1..eligibleTransitionCount) {
            "Observed transitions must be within the eligible transition count"
        }
        // Each observed transition needs exactly one evidence pair; for example, 3 observed
        // transitions require 3 pairs.
        require(observedTransitions == evidencePairs.size) {
            "Sequence evidence pairs must match observed transitions"
        }
        // Expected may be fractional: 2.5 of 10 eligible passes, but 0.0, NaN or 10.5 fail.
        require(expectedTransitions.isFinite() && expectedTransitions > 0.0 && expectedTransitions <= eligibleTransitionCount) {
            "Expected transitions must be finite, positive, and no greater than eligible transitions"
        }
        // NaN and infinite lifts are rejected, while a lift of exactly 0.0 is allowed.
        require(lift.isFinite() && lift >= 0.0) { "Sequence lift must be finite and nonnegative" }
        // Equal bounds are allowed and give a zero recurrenceSpan.
        require(firstOccurrence <= lastOccurrence) { "Sequence recurrence bounds must be chronological" }
        requireNonBlankUniqueIds("Sequence supporting entry", supportingEntryIds)
        // The set is built once, so each pair's membership check is a hash lookup rather than a
        // scan of the list.
        val supportingIdSet = supportingEntryIds.toHashSet()
        // Both IDs of every pair must appear among the supporting IDs, which catches a flattening
        // that drops a transition's source or target.
        require(evidencePairs.all {
            it.sourceEntryId in supportingIdSet && it.targetEntryId in supportingIdSet
        }) { "Flat sequence evidence must include both IDs from every transition" }
    }

    /**
     * Never negative, because init orders the bounds. A first occurrence at 08:00 and a last at
     * 20:00 two days later give 60 hours.
     */
    val recurrenceSpan: Duration get() = Duration.between(firstOccurrence, lastOccurrence)
}
