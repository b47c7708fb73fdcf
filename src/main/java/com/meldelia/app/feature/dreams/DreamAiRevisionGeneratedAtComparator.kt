package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiRevision

import kotlin.comparisons.compareValues

/**
 * Oldest revision first, so the last element is the newest.
 */
private class DreamAiRevisionGeneratedAtComparator : Comparator<DreamAiRevision> {
    override fun compare(a: DreamAiRevision, b: DreamAiRevision): Int = compareValues(a.generatedAtEpochMillis, b.generatedAtEpochMillis)
}
