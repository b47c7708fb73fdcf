/*
 * Holds one scored deep-scan candidate and rejects invalid state at creation: id and label must be
 * trimmed and nonblank, the score must lie in 0 to 1, and there must be one to four unique
 * evidence IDs consistent with the local metrics. Outside callers reach the private constructor
 * only through the public constructor or copy, and both pass the evidence list through
 * ownedImmutableList first.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList

/**
 * Makes the generated copy private like the constructor, so only the explicit copy below is
 * public.
 */
@ConsistentCopyVisibility
data class DeepScanCandidate private constructor(
    val id: String,
    val kind: DeepScanCandidateKind,
    val label: String,
    val localScore: Double,
    val metrics: DeepScanLocalMetrics,
    val supportingEntryIds: List<String>,
    private val immutableMarker: DeepScanCandidateImmutableMarker,
) {
    /**
     * Without the marker parameter, this constructor and the primary one would have the same
     * parameter list and could not both be declared.
     */
    constructor(
        id: String,
        kind: DeepScanCandidateKind,
        label: String,
        localScore: Double,
        metrics: DeepScanLocalMetrics,
        supportingEntryIds: List<String>,
    ) : this(
        id = id,
        kind = kind,
        label = label,
        localScore = localScore,
        metrics = metrics,
        supportingEntryIds = ownedImmutableList(supportingEntryIds),
        immutableMarker = DeepScanCandidateImmutableMarker,
    )

    init {
        require(id.isNotBlank() && id == id.trim()) {
            "Candidate ID must be trimmed and nonblank"
        }
        require(label.isNotBlank() && label == label.trim()) {
            "Candidate label must be trimmed and nonblank"
        }
        // Counts code points rather than UTF-16 chars, so a character stored as a surrogate pair
        // counts once toward the 160 limit.
        require(label.codePointCount(0, label.length) <= 160) {
            "Candidate label exceeds its limit"
        }
        require(localScore.isFinite() && localScore in 0.0..1.0) {
            "Candidate score must be finite and within 0 through 1"
        }
        require(supportingEntryIds.isNotEmpty()) {
            "Candidate evidence must not be empty"
        }
        require(supportingEntryIds.size <= 4) {
            "Candidate evidence exceeds the central limit"
        }
        require(supportingEntryIds.distinct().size == supportingEntryIds.size) {
            "Candidate evidence IDs must be unique"
        }
        // These checks chain the counts: submitted IDs and observed count each stay within
        // support, which stays within the sample. For example, sampleSize 10 with support 3 allows
        // up to 3 IDs and an observed count of at most 3.
        require(supportingEntryIds.size <= metrics.supportingEntryCount) {
            "Submitted evidence must not exceed local support"
        }
        require(metrics.observedCount <= metrics.supportingEntryCount) {
            "Observed count must not exceed local support"
        }
        require(metrics.supportingEntryCount <= metrics.sampleSize) {
            "Local support must not exceed the sample size"
        }
    }

    // Goes through the public constructor so the evidence list is copied into an owned immutable list again.
    fun copy(
        id: String = this.id,
        kind: DeepScanCandidateKind = this.kind,
        label: String = this.label,
        localScore: Double = this.localScore,
        metrics: DeepScanLocalMetrics = this.metrics,
        supportingEntryIds: List<String> = this.supportingEntryIds,
    ): DeepScanCandidate = DeepScanCandidate(id, kind, label, localScore, metrics, supportingEntryIds)
}
