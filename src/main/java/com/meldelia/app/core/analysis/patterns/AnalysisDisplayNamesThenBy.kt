/*
 * Runs the wrapped comparator first, returns its result when nonzero, and only breaks ties by
 * comparing AnalysisEntry entryId values ascending.
 */
package com.meldelia.app.core.analysis.patterns

class AnalysisDisplayNamesThenBy<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        a as AnalysisEntry
        b as AnalysisEntry
        return if (previousCompare != 0) previousCompare else compareValues(a.entryId, b.entryId)
    }
}
