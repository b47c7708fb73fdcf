/*
 * Orders AnalysisEntry items ascending by the eventAt of each one's source entry.
 */
package com.meldelia.app.core.analysis.patterns

class RankableTrendCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as AnalysisEntry
        b as AnalysisEntry
        return compareValues(
            a.sourceEntry.eventAt,
            b.sourceEntry.eventAt
        )
    }
}
