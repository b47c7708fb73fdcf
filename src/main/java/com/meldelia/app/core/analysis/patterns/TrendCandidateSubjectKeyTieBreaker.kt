/*
 * Refines an earlier comparator: when it reports a tie, each TrendCandidate's subjectKey decides,
 * with null read as an empty string, so a null key ties with an empty one and sorts before any
 * non-empty key.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Comparator

internal class TrendCandidateSubjectKeyTieBreaker<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues(
            (a as TrendCandidate).subjectKey.orEmpty(),
            (b as TrendCandidate).subjectKey.orEmpty()
        )
    }
}
