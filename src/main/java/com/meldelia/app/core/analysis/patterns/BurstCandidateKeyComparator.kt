/*
 * Orders elements, cast to BurstCandidate, by canonicalKey in ascending natural order.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Comparator

internal class BurstCandidateKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as BurstCandidate).canonicalKey, (b as BurstCandidate).canonicalKey)
}
