/*
 * Orders AnalysisEntry items ascending by entryId alone, with no further tie-break.
 */
package com.meldelia.app.core.analysis.patterns

class RelationshipCandidatesSortedBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as AnalysisEntry
        b as AnalysisEntry
        return compareValues(a.entryId, b.entryId)
    }
}
