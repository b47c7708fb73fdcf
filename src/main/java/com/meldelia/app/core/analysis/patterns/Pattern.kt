/*
 * Defines an immutable, validated pattern record that ties a kind, section, evidence stage, score
 * and metrics to the entry IDs supporting it. The primary constructor is private and needs a
 * marker, so code outside the class must use the public constructor. That constructor converts the
 * ID list with ownedImmutableList and then runs every consistency check. The public copy goes
 * through that same constructor, so edited copies are checked again.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class Pattern private constructor(
    val id: String,
    val key: String,
    val kind: PatternKind,
    val section: PatternSection,
    val stage: EvidenceStage,
    val score: Double,
    val metrics: PatternMetrics,
    val supportingEntryIds: List<String>,
    private val immutableMarker: PatternsImmutableMarker
) {
    /**
     * The checks run in this constructor body rather than in an init block, after the delegated
     * call has stored the converted list. A failed check throws IllegalArgumentException.
     */
    constructor(
        id: String,
        key: String,
        kind: PatternKind,
        section: PatternSection,
        stage: EvidenceStage,
        score: Double,
        metrics: PatternMetrics,
        supportingEntryIds: List<String>
    ) : this(
        id,
        key,
        kind,
        section,
        stage,
        score,
        metrics,
        supportingEntryIds.ownedImmutableList(),
        PatternsImmutableMarker
    ) {
        require(id.isNotBlank()) { "Pattern ID must not be blank" }
        require(key.isNotBlank()) { "Pattern key must not be blank" }
        requireUnitInterval("Pattern score", score)
        requireNonBlankUnique("Supporting entry ID", supportingEntryIds)
        require(supportingEntryIds.isNotEmpty()) { "Pattern support must not be empty" }
        // Together with the next check, this keeps observedCount within
        // 1..supportingEntryIds.size. For example, 3 observations need at least 3 entry IDs.
        require(metrics.observedCount > 0) { "A pattern must have observed support" }
        require(metrics.observedCount <= supportingEntryIds.size) {
            "Observed count must not exceed the number of supporting entries"
        }
        // This compares two booleans. An AttentionEffect pattern must carry attentionEffect
        // metrics, and any other kind must leave them null.
        require(kind == PatternKind.AttentionEffect == (metrics.attentionEffect != null)) {
            "Attention Effect metrics must be present only for Attention Effect patterns"
        }
        if (kind == PatternKind.Sequence) {
            // Widening to Long keeps 2 * count from overflowing Int when counts are very large.
            val observedTransitionCount = metrics.observedCount.toLong()
            // A chain of n transitions spans n + 1 entries; fully separate pairs span 2n.
            val validSupportingEntryCount = (1L + observedTransitionCount)..(2L * observedTransitionCount)
            // For example, 3 observed transitions allow 4 entries (a chain a→b→c→d) up to 6 (three
            // disjoint pairs). With 3 transitions, 3 or 7 entries are rejected.
            require(supportingEntryIds.size.toLong() in validSupportingEntryCount) {
                "Sequence support must contain one to two entry IDs per observed transition"
            }
            require(metrics.supportingEntryCount != null) {
                "Sequence metrics must include the supporting entry count"
            }
            // The stored count must be present and equal the size of the ID list, so both
            // descriptions of support agree.
            require(metrics.supportingEntryCount == supportingEntryIds.size) {
                "Sequence supporting entry count must match the supporting entry IDs"
            }
        } else {
            require(metrics.supportingEntryCount == null) {
                "Supporting entry count is only valid for sequence patterns"
            }
            // Non-sequence patterns cannot have more supporting entries than the sample size
            // recorded in their metrics.
            require(supportingEntryIds.size <= metrics.sampleSize) {
                "Supporting entry count must not exceed the metric sample size"
            }
        }
        // If a discovery checkpoint is attached, it must name this same pattern by ID, key and
        // kind. A null checkpoint skips these checks.
        metrics.discoveryCheckpoint?.let { checkpoint ->
            require(checkpoint.patternId == id) {
                "Discovery checkpoint pattern ID must match the pattern"
            }
            require(checkpoint.canonicalKey == key) {
                "Discovery checkpoint canonical key must match the pattern"
            }
            require(checkpoint.kind == kind) {
                "Discovery checkpoint kind must match the pattern"
            }
        }
    }

    fun copy(
        id: String = this.id,
        key: String = this.key,
        kind: PatternKind = this.kind,
        section: PatternSection = this.section,
        stage: EvidenceStage = this.stage,
        score: Double = this.score,
        metrics: PatternMetrics = this.metrics,
        supportingEntryIds: List<String> = this.supportingEntryIds
    ): Pattern = Pattern(id, key, kind, section, stage, score, metrics, supportingEntryIds)
}
