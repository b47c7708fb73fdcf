/*
 * Holds one deep-scan finding and checks it in the init block. The public constructor copies both
 * lists with ownedImmutableList and passes DeepScanImmutableMarker to the private primary
 * constructor. With ConsistentCopyVisibility, copy() is private like that constructor.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class DeepScanFinding private constructor(
    val candidateId: String,
    val kind: DeepScanFindingKind,
    val title: String,
    val explanation: String,
    val alternativeExplanation: String,
    val metrics: DeepScanLocalMetrics,
    val supportingEntryIds: List<String>,
    val limitations: List<String>,
    private val immutableMarker: DeepScanImmutableMarker,
) {
    // Public entry point: the lists are copied into owned immutable lists before validation.
    constructor(
        candidateId: String,
        kind: DeepScanFindingKind,
        title: String,
        explanation: String,
        alternativeExplanation: String,
        metrics: DeepScanLocalMetrics,
        supportingEntryIds: List<String>,
        limitations: List<String>,
    ) : this(
        candidateId,
        kind,
        title,
        explanation,
        alternativeExplanation,
        metrics,
        ownedImmutableList(supportingEntryIds),
        ownedImmutableList(limitations),
        DeepScanImmutableMarker,
    )

    /**
     * Every construction runs these checks, so a failing require throws IllegalArgumentException
     * and no instance is created.
     */
    init {
        candidateId.requireBoundedText("Candidate ID", 128)
        title.requireBoundedText("Finding title", 160)
        explanation.requireBoundedText("Finding explanation", 4000)
        alternativeExplanation.requireBoundedText("Alternative explanation", 4000)
        require(metrics.observedCount > 0) { "A finding must have an observed occurrence" }
        require(supportingEntryIds.isNotEmpty()) { "A finding must have supporting entry IDs" }
        require(
            supportingEntryIds.size <= 24,
        ) { "A finding has too many supporting entry IDs" }
        // Together with the next check this forms a chain: stored IDs ≤ supportingEntryCount ≤
        // sampleSize, e.g. 3 IDs, count 5, sample 10 passes, but 3 IDs with count 2 fails.
        require(
            supportingEntryIds.size <= metrics.supportingEntryCount,
        ) { "Stored evidence must not exceed the supporting entry count" }
        require(
            metrics.supportingEntryCount <= metrics.sampleSize,
        ) { "Supporting entry count must not exceed the sample size" }
        // Duplicates are rejected rather than removed, so ["a","a"] fails even though one copy
        // would pass the count checks.
        require(
            supportingEntryIds.distinct().size == supportingEntryIds.size,
        ) { "Supporting entry IDs must be unique within a finding" }
        supportingEntryIds.forEach(::requireCanonicalUuid)
        // An empty limitations list is allowed; only more than twelve is rejected.
        require(limitations.size <= 12) {
            "A finding has too many limitations"
        }
        limitations.forEach { limitation ->
            limitation.requireBoundedText("Finding limitation", 1000)
        }
    }
}
