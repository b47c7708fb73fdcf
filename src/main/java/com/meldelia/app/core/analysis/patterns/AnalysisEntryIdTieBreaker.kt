/*
 * Wraps an earlier comparator and, only when it reports a tie, orders the two AnalysisEntry
 * elements by entryId instead.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Comparator

internal class AnalysisEntryIdTieBreaker<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues((a as AnalysisEntry).entryId, (b as AnalysisEntry).entryId)
    }
}
