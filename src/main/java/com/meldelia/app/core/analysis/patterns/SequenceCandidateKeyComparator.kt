/*
 * Orders elements, cast to SequenceCandidate, by canonicalKey in ascending natural order of that
 * key.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Comparator

internal class SequenceCandidateKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SequenceCandidate).canonicalKey, (b as SequenceCandidate).canonicalKey)
}
