/*
 * Pairs a rankable pattern candidate with its supporting entry ids and score.
 */
package com.meldelia.app.core.analysis.patterns

internal data class BaseRankedCandidate(
    val candidate: RankablePatternCandidate,
    val supportingEntryIdSet: Set<String>,
    val score: Double
)
