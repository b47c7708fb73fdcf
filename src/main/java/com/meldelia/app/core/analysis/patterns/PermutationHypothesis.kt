package com.meldelia.app.core.analysis.patterns

/**
 * One comparison between a trigger category and a matching category.
 */
data class PermutationHypothesis(
    val id: String,
    val triggerCategory: Int,
    val matchingCategory: Int,
) {
    /**
     * Zero is an allowed category, and trigger and matching may be the same value.
     */
    init {
        require(id.isNotBlank()) { "Hypothesis ID must not be blank" }
        require(triggerCategory >= 0 && matchingCategory >= 0) {
            "Hypothesis categories must not be negative"
        }
    }
}
