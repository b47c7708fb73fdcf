/*
 * Wraps ranked patterns and their insights, storing each list only as returned by
 * ownedImmutableList from the constructor argument.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

class PatternRankingResult(
    patterns: List<Pattern>,
    insights: List<Insight>,
) {
    val patterns: List<Pattern> = ownedImmutableList(patterns)
    val insights: List<Insight> = ownedImmutableList(insights)
}
