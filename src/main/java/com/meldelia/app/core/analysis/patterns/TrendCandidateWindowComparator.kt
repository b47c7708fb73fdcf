/*
 * Orders elements, cast to TrendCandidate, by windowDays, smallest window first.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Comparator

internal class TrendCandidateWindowComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as TrendCandidate).windowDays, (b as TrendCandidate).windowDays)
}
