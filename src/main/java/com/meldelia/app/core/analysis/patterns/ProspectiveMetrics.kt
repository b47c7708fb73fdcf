/*
 * Holds the prospective counts and lift values for a relationship. Its init block rejects
 * inconsistent combinations by throwing IllegalArgumentException from `require`, so an instance
 * with out-of-range counts cannot be built.
 */
package com.meldelia.app.core.analysis.patterns

data class ProspectiveMetrics(
    val futureEntryCount: Int,
    val futureObservedCount: Int,
    val futureExpectedCount: Double,
    val futureLift: Double?,
    val historicalLiftRetention: Double?
) {
    init {
        require(futureEntryCount >= 0) {
            "Future entry count must not be negative"
        }
        require(futureObservedCount in 0..futureEntryCount) {
            "Future observed count must be within the future entry count"
        }
        requireFiniteNonNegative(
            name = "Future expected count",
            value = futureExpectedCount
        )
        // The Double is compared against the Int count, so a futureEntryCount of 0 forces both the
        // observed and the expected count to be 0.
        require(futureExpectedCount <= futureEntryCount) {
            "Future expected count must not exceed the future entry count"
        }
        requireFiniteNonNegative("Future lift", futureLift)
        requireFiniteNonNegative(
            name = "Historical lift retention",
            value = historicalLiftRetention
        )
    }
}
