/*
 * Checks a relationship pattern, found at a past checkpoint, against the entries created after
 * that checkpoint. prepare rejects duplicate entry IDs and sorts the entries by creation time,
 * then by ID. It indexes their sorted positions by trigger key, matching key and the pair of both.
 * It hides that state behind the lookups of a PreparedContext, which can be reused for many
 * checkpoints. validate first checks that the checkpoint is consistent with itself, then turns the
 * future contingency table into metrics and a status. The entries overload prepares on every call
 * and also returns the future and supporting entry IDs.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max

class ProspectivePatternValidator {
    /**
     * Holds only function references into the prepared state, so callers get three lookups and no
     * access to the indexes; the internal constructor means only prepare builds one.
     */
    class PreparedContext internal constructor(
        private val tableAfter: (Instant, NormalizedRelationshipIdentity) -> ContingencyTable,
        private val futureIdsAfter: (Instant) -> List<String>,
        private val supportingIdsAfter: (Instant, NormalizedRelationshipIdentity) -> List<String>,
    ) {
        internal fun tableAfter(
            discoveredAt: Instant,
            relationship: NormalizedRelationshipIdentity,
        ): ContingencyTable = tableAfter.invoke(discoveredAt, relationship)

        internal fun futureIdsAfter(discoveredAt: Instant): List<String> =
            futureIdsAfter.invoke(discoveredAt)

        internal fun supportingIdsAfter(
            discoveredAt: Instant,
            relationship: NormalizedRelationshipIdentity,
        ): List<String> = supportingIdsAfter.invoke(discoveredAt, relationship)
    }

    fun prepare(
        entries: List<AnalysisEntry>,
        checkCancelled: () -> Unit,
    ): PreparedContext {
        checkCancelled()
        val sortedEntries = ArrayList<AnalysisEntry>(entries.size)
        val seenEntryIds = hashSetOf<String>()
        // A sorted set, so the error message lists each duplicate ID once and in a stable order.
        val duplicateEntryIds = sortedSetOf<String>()
        entries.forEachIndexed { index, entry ->
            sortedEntries += entry
            // add returns false from the second time an ID is seen, so every duplicate is gathered
            // before the require below fails.
            if (!seenEntryIds.add(entry.entryId)) duplicateEntryIds += entry.entryId
            checkPreparationProgress(index, checkCancelled)
        }
        require(duplicateEntryIds.isEmpty()) {
            "Analysis entry IDs must be unique: ${duplicateEntryIds.joinToString()}"
        }
        // Ties on createdAt are broken by entryId, so the order does not depend on the input
        // order; every index built below refers to positions in this sorted list.
        sortedEntries.sortWith(
            compareBy<AnalysisEntry> { it.sourceEntry.createdAt }
                .thenBy { it.entryId },
        )
        checkCancelled()
        // Despite the names, these maps hold positions in sortedEntries, and each list is
        // ascending because positions are added in sorted order.
        val entryIdsByTrigger = hashMapOf<String, MutableList<Int>>()
        val entryIdsByMatch = hashMapOf<String, MutableList<Int>>()
        val entryIdsByRelationship = hashMapOf<NormalizedRelationshipIdentity, MutableList<Int>>()
        sortedEntries.forEachIndexed { index, entry ->
            val triggerKey = entry.triggerCategory.normalizedKey
            val matchKey = entry.matchingCategory.normalizedKey
            entryIdsByTrigger.getOrPut(triggerKey) { mutableListOf() }.add(index)
            entryIdsByMatch.getOrPut(matchKey) { mutableListOf() }.add(index)
            entryIdsByRelationship
                .getOrPut(NormalizedRelationshipIdentity(triggerKey, matchKey)) { mutableListOf() }
                .add(index)
            checkPreparationProgress(index, checkCancelled)
        }
        val preparedState = PreparedProspectiveState(
            entries = sortedEntries.ownedImmutableList(),
            triggerPositions = entryIdsByTrigger.immutablePositionIndex(checkCancelled),
            matchingPositions = entryIdsByMatch.immutablePositionIndex(checkCancelled),
            jointPositions = entryIdsByRelationship.immutablePositionIndex(checkCancelled),
        )
        return PreparedContext(
            tableAfter = preparedState::tableAfter,
            futureIdsAfter = preparedState::futureIdsAfter,
            supportingIdsAfter = preparedState::supportingIdsAfter,
        )
    }

    /**
     * Use this overload to reuse one prepared context across many checkpoints; an invalid
     * checkpoint throws before any lookup runs.
     */
    fun validate(
        preparedContext: PreparedContext,
        checkpoint: PatternDiscoveryCheckpoint,
        relationship: NormalizedRelationshipIdentity,
    ): ProspectiveValidationSummary {
        requireValidCheckpoint(checkpoint, relationship)
        return summarize(
            preparedContext = preparedContext,
            checkpoint = checkpoint,
            relationship = relationship,
        )
    }

    /**
     * Convenience path: it rebuilds the prepared state on each call with no cancellation checks,
     * and it adds the future and supporting ID lists to the summary.
     */
    fun validate(
        checkpoint: PatternDiscoveryCheckpoint,
        entries: List<AnalysisEntry>,
        relationship: NormalizedRelationshipIdentity,
    ): ProspectiveValidationResult {
        requireValidCheckpoint(checkpoint, relationship)
        val preparedContext = prepare(
            entries = entries,
            checkCancelled = NO_CANCELLATION_CHECK,
        )
        val summary = summarize(
            preparedContext = preparedContext,
            checkpoint = checkpoint,
            relationship = relationship,
        )
        return ProspectiveValidationResult(
            historicalCheckpoint = summary.historicalCheckpoint,
            metrics = summary.metrics,
            status = summary.status,
            futureEntryIds = preparedContext.futureIdsAfter(checkpoint.discoveredAt),
            supportingEntryIds = preparedContext.supportingIdsAfter(
                checkpoint.discoveredAt,
                relationship,
            ),
        )
    }

    /**
     * Each rule throws IllegalArgumentException. For example, observed 6 and expected 2 recompute
     * to a lift of 3.0, and the tolerance is max(3 * 1e-12, 8 * ulp(3.0) ≈ 3.6e-15) = 3e-12, so a
     * stored lift of 3.0000001 is rejected.
     */
    private fun requireValidCheckpoint(
        checkpoint: PatternDiscoveryCheckpoint,
        relationship: NormalizedRelationshipIdentity,
    ) {
        require(checkpoint.kind == PatternKind.Relationship) {
            "Prospective relationship validation requires a relationship checkpoint"
        }
        require(checkpoint.canonicalKey == relationship.canonicalCheckpointKey) {
            "Checkpoint canonical key must exactly match the relationship identity"
        }
        require(checkpoint.historicalExpectedCount > 0.0) {
            "Historical expected count must be positive"
        }
        require(checkpoint.historicalLift.isFinite() && checkpoint.historicalLift > 0.0) {
            "Historical lift must be finite and positive"
        }
        // With a positive expected count, the check below also requires the observed count to be
        // positive, because an observed count of 0 gives a lift of 0.0.
        val recomputedHistoricalLift = checkpoint.historicalObservedCount /
            checkpoint.historicalExpectedCount
        require(recomputedHistoricalLift.isFinite() && recomputedHistoricalLift > 0.0) {
            "Historical lift recomputed from checkpoint counts must be finite and positive"
        }
        // Relative tolerance (magnitude floored at 1.0) or a few ULPs, whichever is larger.
        val historicalLiftTolerance = max(
            max(
                1.0,
                max(
                    abs(recomputedHistoricalLift),
                    abs(checkpoint.historicalLift),
                ),
            ) * 1e-12,
            max(
                Math.ulp(recomputedHistoricalLift),
                Math.ulp(checkpoint.historicalLift),
            ) * 8.0,
        )
        // Guards against the scale term overflowing, in which case no comparison could fail.
        require(historicalLiftTolerance.isFinite()) {
            "Historical lift tolerance must be finite"
        }
        require(
            abs(checkpoint.historicalLift - recomputedHistoricalLift) <=
                historicalLiftTolerance,
        ) {
            "Historical lift must match the checkpoint observed and expected counts"
        }
    }

    /**
     * Only entries after discoveredAt count. Retention compares future lift to historical lift: a
     * future lift of 1.5 against a historical 3.0 gives 0.5.
     */
    private fun summarize(
        preparedContext: PreparedContext,
        checkpoint: PatternDiscoveryCheckpoint,
        relationship: NormalizedRelationshipIdentity,
    ): ProspectiveValidationSummary {
        val table = preparedContext.tableAfter(checkpoint.discoveredAt, relationship)
        // An undefined expected count is reported as 0.0 rather than null.
        val expectedCoOccurrenceCount = expectedCoOccurrenceCount(table) ?: 0.0
        val futureLift = relationshipLift(table)
        val liftRetentionRatio = futureLift
            ?.let { lift -> (lift / checkpoint.historicalLift).takeIf(Double::isFinite) }
        val metrics = ProspectiveMetrics(
            futureEntryCount = table.sampleSize,
            futureObservedCount = table.aAndB,
            futureExpectedCount = expectedCoOccurrenceCount,
            futureLift = futureLift,
            historicalLiftRetention = liftRetentionRatio,
        )
        val status = prospectiveStatus(
            metrics,
            historicalLift = checkpoint.historicalLift,
        )
        return ProspectiveValidationSummary(
            historicalCheckpoint = checkpoint,
            metrics = metrics,
            status = status,
        )
    }
}
