/*
 * Breaks ties from the wrapped comparator by the first element's metrics.effectSize, largest
 * first, treating a null effect size as 0.0.
 */
package com.meldelia.app.core.analysis.patterns

class RelationshipCandidatesThenByDescending<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // b is read before a, so compareValues runs reversed: with a at 0.3 and b at 0.8 the
        // result is positive, placing b ahead.
        b as Pair<*, *>
        val relationshipCandidate2 = b.first as PatternsAnalysisEngine.RelationshipCandidate
        val effectSize1 = relationshipCandidate2.metrics.effectSize ?: 0.0
        a as Pair<*, *>
        val relationshipCandidate1 = a.first as PatternsAnalysisEngine.RelationshipCandidate
        return compareValues(effectSize1, relationshipCandidate1.metrics.effectSize ?: 0.0)
    }
}
