/*
 * Holds up to twelve explanations with distinct candidate IDs and names the top-ranked one. Its
 * lists pass through ownedImmutableList before init checks the count, uniqueness, top-candidate
 * consistency and a limitation total.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList

/** A structured explanation set naming its top-ranked explanation. */
@ConsistentCopyVisibility
data class DeepScanExplanationSet private constructor(
    val topCandidateId: String?,
    val explanations: List<DeepScanExplanation>,
    val overallLimitations: List<String>,
    private val immutableMarker: DeepScanImmutableMarker,
) {
    constructor(
        topCandidateId: String?,
        explanations: List<DeepScanExplanation>,
        overallLimitations: List<String>,
    ) : this(
        topCandidateId = topCandidateId,
        explanations = explanations.ownedImmutableList(),
        overallLimitations = overallLimitations.ownedImmutableList(),
        immutableMarker = DeepScanImmutableMarker,
    )

    init {
        require(explanations.size <= 12)
        // IDs [a, b, a] give two distinct values against three explanations, so duplicates fail.
        require(explanations.map(DeepScanExplanation::candidateId).distinct().size == explanations.size)
        // With no explanations the top ID must be null. Otherwise it must match one explanation,
        // so a null top with explanations present fails.
        require(
            if (explanations.isEmpty()) topCandidateId == null
            else explanations.any { it.candidateId == topCandidateId },
        ) {
            "Top explanation candidate must name an explanation"
        }
        // Overall and per-explanation limitations share one budget of twelve. Three overall plus
        // explanations holding five and four gives twelve and passes, but one more fails.
        require(
            overallLimitations.size + explanations.sumOf { it.limitations.size } <= 12,
        )
        overallLimitations.forEach { it.requireBoundedText("Overall explanation limitation", 1_000) }
    }
}
