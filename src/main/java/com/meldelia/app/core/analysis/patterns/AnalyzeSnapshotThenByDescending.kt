/*
 * Breaks ties from the wrapped comparator by metrics.observedCount, largest first: b's count is
 * passed first, so a candidate with 7 sorts before one with 3.
 */
package com.meldelia.app.core.analysis.patterns

class AnalyzeSnapshotThenByDescending<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        a as BurstCandidate
        b as BurstCandidate
        return if (previousCompare != 0) previousCompare else compareValues(b.metrics.observedCount,
            a.metrics.observedCount)
    }
}
