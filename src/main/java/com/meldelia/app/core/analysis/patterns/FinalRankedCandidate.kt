package com.meldelia.app.core.analysis.patterns

/** Ranked candidate together with its supporting entry IDs and score. */
internal data class FinalRankedCandidate(
    val candidate: RankablePatternCandidate,
    val supportingEntryIdSet: Set<String>,
    val score: Double,
)
