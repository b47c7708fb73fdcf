/*
 * Defers to the wrapped comparator and, only when it reports a tie, orders BurstCandidate items
 * ascending by canonicalKey.
 */
package com.meldelia.app.core.analysis.patterns

class AnalyzeSnapshotThenBy<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        a as BurstCandidate
        b as BurstCandidate
        return if (previousCompare != 0) previousCompare else compareValues(a.canonicalKey, b.canonicalKey)
    }
}
