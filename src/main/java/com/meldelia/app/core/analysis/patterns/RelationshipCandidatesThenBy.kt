/*
 * Extends the wrapped comparator over pairs whose first element is a RelationshipCandidate: a
 * nonzero primary result is returned unchanged, and ties fall to the canonicalCheckpointKey of
 * each candidate's identity.
 */
package com.meldelia.app.core.analysis.patterns

class RelationshipCandidatesThenBy<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // The pair casts happen only after a tie, so the primary comparator decides alone
            // whenever it separates two pairs.
            val relationshipCandidate2 = a as Pair<*, *>
            val relationshipCandidate1 = relationshipCandidate2.first as PatternsAnalysisEngine.RelationshipCandidate
            b as Pair<*, *>
            val relationshipCandidate = b.first as PatternsAnalysisEngine.RelationshipCandidate
            compareValues(
                relationshipCandidate1.identity.canonicalCheckpointKey,
                relationshipCandidate.identity.canonicalCheckpointKey
            )
        }
    }
}
