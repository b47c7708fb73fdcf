/*
 * Defers to the wrapped comparator and, only when it reports a tie, compares AnalysisEntry
 * entryIds ascending.
 */
package com.meldelia.app.core.analysis.patterns

class ObservedRelationshipsThenBy<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // These casts run only in the tie branch, so a nonzero primary result never depends on
            // the element type.
            a as AnalysisEntry
            b as AnalysisEntry
            compareValues(a.entryId, b.entryId)
        }
    }
}
