/*
 * Orders pairs ascending by the adjustedProbability of their second element, a TestedRelationship;
 * first elements are ignored, so equal probabilities compare as 0.
 */
package com.meldelia.app.core.analysis.patterns

class RelationshipCandidatesCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as Pair<*, *>
        val testedRelationship1 = a.second as PatternsAnalysisEngine.TestedRelationship
        b as Pair<*, *>
        val testedRelationship2 = b.second as PatternsAnalysisEngine.TestedRelationship
        return compareValues(testedRelationship1.adjustedProbability, testedRelationship2.adjustedProbability)
    }
}
