package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamComparisonCandidate

import kotlin.comparisons.compareValues

/**
 * Orders candidates by ref ascending; compareValues puts a null ref first.
 */
private class DreamComparisonCandidateRefComparator : Comparator<DreamComparisonCandidate> {
    override fun compare(a: DreamComparisonCandidate, b: DreamComparisonCandidate): Int = compareValues(a.ref, b.ref)
}
