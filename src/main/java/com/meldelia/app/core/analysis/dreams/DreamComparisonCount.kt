/*
 * Counts the dreams showing one feature.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamComparisonCount(
    val feature: DreamFeature,
    val entryIds: List<String>,
) {
    /**
     * Duplicate IDs count once and the current dream adds one: IDs [a, a, b] give 3.
     */
    val countIncludingCurrent: Int get() = entryIds.distinct().size + 1
}
