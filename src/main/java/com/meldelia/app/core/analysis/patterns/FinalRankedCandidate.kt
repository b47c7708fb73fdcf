package com.meldelia.app.core.analysis.patterns

/** Ranked candidate together with its supporting entry IDs and score. */
private data class FinalRankedCandidate(
    val candidate: RankablePatternCandidate,
    val supportingEntryIdSet: Set<String>,
    val score: Double,
)
