/*
 * Sorts BurstCandidate items by metrics.lift, largest first, because b's lift is passed first; a
 * null lift counts as 0.0.
 */
package com.meldelia.app.core.analysis.patterns

class AnalyzeSnapshotCompareByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as BurstCandidate
        b as BurstCandidate
        return compareValues(
            b.metrics.lift ?: 0.0,
            a.metrics.lift ?: 0.0
        )
    }
}
