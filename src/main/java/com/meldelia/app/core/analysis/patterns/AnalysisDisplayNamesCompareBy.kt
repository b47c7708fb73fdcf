/*
 * Orders AnalysisEntry items ascending by their source entry's eventAt; the casts throw
 * ClassCastException for any other element type.
 */
package com.meldelia.app.core.analysis.patterns

class AnalysisDisplayNamesCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as AnalysisEntry
        b as AnalysisEntry
        return compareValues(
            a.sourceEntry.eventAt,
            b.sourceEntry.eventAt
        )
    }
}
