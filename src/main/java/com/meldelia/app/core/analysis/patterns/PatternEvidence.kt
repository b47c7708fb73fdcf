package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.ownedImmutableList

/**
 * Immutable evidence for one insight. Every entry must have a unique ID that is listed
 * among the insight's supporting entry IDs.
 *
 * The private marker keeps the generated copy private, so copies go through the validating constructor.
 */
@ConsistentCopyVisibility
data class PatternEvidence private constructor(
    val insight: Insight,
    val entries: List<SynchronicityEntry>,
    private val immutableMarker: PatternEvidenceImmutableMarker,
) {
    constructor(insight: Insight, entries: List<SynchronicityEntry>) : this(
        insight = insight,
        entries = entries.ownedImmutableList(),
        immutableMarker = PatternEvidenceImmutableMarker,
    ) {
        // Checks read this.entries, the stored list, rather than the caller's argument.
        val retrievedIds = this.entries.map { it.id }
        // Duplicate IDs are rejected. An empty list passes both checks.
        require(retrievedIds.distinct().size == retrievedIds.size) {
            "Pattern evidence entry IDs must be unique"
        }
        val supportedIds = insight.supportingEntryIds.toHashSet()
        // Entries must be a subset of the supporting IDs. Supporting IDs without a retrieved entry
        // are allowed.
        require(retrievedIds.all { supportedIds.contains(it) }) {
            "Pattern evidence entries must support the insight"
        }
    }

    /**
     * Copies go back through the validating constructor, so both checks run again.
     */
    fun copy(
        insight: Insight = this.insight,
        entries: List<SynchronicityEntry> = this.entries,
    ): PatternEvidence = PatternEvidence(insight, entries)
}

private data object PatternEvidenceImmutableMarker
