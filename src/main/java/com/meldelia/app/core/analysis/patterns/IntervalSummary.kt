/*
 * Holds summary statistics of time intervals as a set that is either complete or empty. The init
 * checks reject negative durations and any mean or median outside the shortest–longest range.
 */
package com.meldelia.app.core.analysis.patterns

import java.time.Duration

data class IntervalSummary(
    val mean: Duration?,
    val median: Duration?,
    val shortest: Duration?,
    val longest: Duration?,
) {
    init {
        val values = listOf(mean, median, shortest, longest)
        // A partial set, such as a mean without a median, is rejected.
        require(values.all { it == null } || values.all { it != null }) {
            "Interval statistics must be either all present or all absent"
        }
        require(values.filterNotNull().none(Duration::isNegative)) {
            "Interval statistics must not be negative"
        }
        // Repeats the null checks only to smart-cast; the checks above have already made all four
        // present or all absent.
        if (shortest != null && mean != null && median != null && longest != null) {
            require(shortest <= mean && mean <= longest) {
                "Mean interval must be within the observed interval range"
            }
            require(shortest <= median && median <= longest) {
                "Median interval must be within the observed interval range"
            }
        }
    }
}
