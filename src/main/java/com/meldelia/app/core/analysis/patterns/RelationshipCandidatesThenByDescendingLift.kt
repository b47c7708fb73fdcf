/*
 * Breaks ties from the wrapped comparator by the first element's metrics.lift, largest first, with
 * a null lift read as 0.0.
 */
package com.meldelia.app.core.analysis.patterns

class RelationshipCandidatesThenByDescendingLift<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Passing b's lift first reverses the order: if a's lift is 1.5 and b's is null,
        // compareValues(0.0, 1.5) is negative, so a sorts first.
        b as Pair<*, *>
        val relationshipCandidate2 = b.first as PatternsAnalysisEngine.RelationshipCandidate
        val lift1 = relationshipCandidate2.metrics.lift ?: 0.0
        a as Pair<*, *>
        val relationshipCandidate1 = a.first as PatternsAnalysisEngine.RelationshipCandidate
        return compareValues(lift1, relationshipCandidate1.metrics.lift ?: 0.0)
    }
}
