/*
 * Refines an earlier comparator: when it reports a tie, the ordinal of each TrendCandidate's
 * metric decides, so enum declaration order sets the order.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Comparator

internal class TrendCandidateMetricTieBreaker<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues((a as TrendCandidate).metric.ordinal, (b as TrendCandidate).metric.ordinal)
    }
}
