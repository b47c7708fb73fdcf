/*
 * Orders elements, which must be AnalysisEntry instances, by their source entry's eventAt,
 * earliest first.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Comparator

internal class AnalysisEntryTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as AnalysisEntry).sourceEntry.eventAt, (b as AnalysisEntry).sourceEntry.eventAt)
}
