/*
 * Holds the text of a finished deep-scan report: title, summary, findings and limitations. Every
 * way of building one, including the public copy, ends in the private constructor. Its init block
 * enforces the size caps and the top-discovery rule there, so any existing instance has passed
 * them.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList
import java.util.Locale

@ConsistentCopyVisibility
data class DeepScanReportContent private constructor(
    val title: String,
    val summary: String,
    val topDiscoveryCandidateId: String?,
    val findings: List<DeepScanFinding>,
    val overallLimitations: List<String>,
    private val immutableMarker: DeepScanImmutableMarker,
) {
    /**
     * This is the public entry point. It passes both lists through ownedImmutableList and fills in
     * the marker itself, so callers never supply the marker.
     */
    constructor(
        title: String,
        summary: String,
        topDiscoveryCandidateId: String?,
        findings: List<DeepScanFinding>,
        overallLimitations: List<String>,
    ) : this(
        title = title,
        summary = summary,
        topDiscoveryCandidateId = topDiscoveryCandidateId,
        findings = findings.ownedImmutableList(),
        overallLimitations = overallLimitations.ownedImmutableList(),
        immutableMarker = DeepScanImmutableMarker,
    )

    init {
        title.requireBoundedText("Report title", maximumCodePoints = 160)
        summary.requireBoundedText("Report summary", maximumCodePoints = 2000)
        require(findings.size <= 12) { "Report has too many findings" }
        // Mapping to IDs and counting distinct values catches repeats. Two findings both with
        // candidate "a" give 1 distinct against size 2, which is rejected.
        require(findings.map(DeepScanFinding::candidateId).distinct().size == findings.size) {
            "Finding candidate IDs must be unique"
        }
        // The cap is on the total across all findings. Twelve findings with two entries each reach
        // exactly 24 and pass, but one more entry fails.
        require(
            findings.sumOf { it.supportingEntryIds.size } <= 24,
        ) { "Report has too many supporting entry IDs" }
        if (findings.isEmpty()) {
            require(topDiscoveryCandidateId == null) { "An empty report cannot name a top discovery" }
            // Lowercasing with Locale.ROOT makes this check case-insensitive, so "No Supported
            // finding was found" passes.
            require(summary.lowercase(Locale.ROOT).contains("no supported")) {
                "An empty report must state that no supported finding was identified"
            }
        } else {
            require(topDiscoveryCandidateId != null) { "A non-empty report must name a top discovery" }
            require(findings.any { it.candidateId == topDiscoveryCandidateId }) {
                "Top discovery must name a persisted finding"
            }
        }
        // Overall and per-finding limitations share one budget. For example, 4 overall plus 8
        // spread across findings is 12 and passes.
        require(
            overallLimitations.size + findings.sumOf { it.limitations.size } <= 12,
        ) { "Report has too many limitations" }
        overallLimitations.forEach {
            it.requireBoundedText("Overall limitation", maximumCodePoints = 1000)
        }
    }

    /**
     * This is recomputed on every access. It flattens in finding order and keeps only the first
     * occurrence of a repeated ID, so it can be shorter than the capped sum.
     */
    val allSupportingEntryIds: List<String>
        get() = findings.flatMap(DeepScanFinding::supportingEntryIds).distinct()

    // Public copy goes through the validating constructor so the lists are re-owned.
    fun copy(
        title: String = this.title,
        summary: String = this.summary,
        topDiscoveryCandidateId: String? = this.topDiscoveryCandidateId,
        findings: List<DeepScanFinding> = this.findings,
        overallLimitations: List<String> = this.overallLimitations,
    ): DeepScanReportContent =
        DeepScanReportContent(title, summary, topDiscoveryCandidateId, findings, overallLimitations)
}
