/*
 * Holds one validated Deep Scan submission: entry count, analysis window, candidates and evidence
 * excerpts. Every public path runs through the secondary constructor, which passes both lists
 * through ownedImmutableList before the private primary constructor stores them. The init checks
 * then run on the stored lists, and a failed check throws IllegalArgumentException from require.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Instant

@ConsistentCopyVisibility
data class DeepScanRequest private constructor(
    val entryCount: Int,
    val analysisStart: Instant,
    val analysisEnd: Instant,
    val candidates: List<DeepScanCandidate>,
    val evidence: List<DeepScanEvidenceExcerpt>,
    // Only reachable through the public constructor, which stores owned copies of the lists.
    private val immutableMarker: DeepScanCandidateImmutableMarker,
) {
    init {
        require(entryCount >= 15) { "Deep Scan needs 15 entries" }
        // Equal start and end pass; only an end earlier than the start is rejected.
        require(!analysisEnd.isBefore(analysisStart)) { "Analysis range must be monotonic" }
        require(candidates.size <= 12) { "Request candidate count exceeds the central limit" }
        // IDs x, y, x give two distinct values against three candidates, so this throws.
        require(candidates.map { it.id }.distinct().size == candidates.size) {
            "Request candidate IDs must be unique"
        }
        require(evidence.size <= 24) { "Request evidence exceeds the central entry limit" }
        require(evidence.map { it.entryId }.distinct().size == evidence.size) {
            "Request evidence entries must be unique"
        }
        val evidenceIds = evidence.map { it.entryId }.toHashSet()
        // Supporting IDs a and b with evidence only for a fails here, while evidence for an entry
        // that no candidate cites is allowed.
        require(candidates.all { candidate -> candidate.supportingEntryIds.all { it in evidenceIds } }) {
            "Every submitted supporting entry must have an evidence excerpt"
        }
    }

    constructor(
        entryCount: Int,
        analysisStart: Instant,
        analysisEnd: Instant,
        candidates: List<DeepScanCandidate>,
        evidence: List<DeepScanEvidenceExcerpt>,
    ) : this(
        entryCount,
        analysisStart,
        analysisEnd,
        candidates.ownedImmutableList(),
        evidence.ownedImmutableList(),
        DeepScanCandidateImmutableMarker,
    )

    fun copy(
        entryCount: Int = this.entryCount,
        analysisStart: Instant = this.analysisStart,
        analysisEnd: Instant = this.analysisEnd,
        candidates: List<DeepScanCandidate> = this.candidates,
        evidence: List<DeepScanEvidenceExcerpt> = this.evidence,
    ): DeepScanRequest = DeepScanRequest(entryCount, analysisStart, analysisEnd, candidates, evidence)
}
