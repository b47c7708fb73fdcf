/*
 * Holds one entry's trigger text and matching text under an entry ID, rejecting blank values for
 * any of the three, and derives their combined length and joined text.
 */
package com.meldelia.app.core.analysis.commonoccurrence

data class SemanticRequest(
    val entryId: String,
    val triggerText: String,
    val matchingText: String
) {
    val inputLength: Int
        get() = triggerText.length + matchingText.length
    /**
     * Joined with one space, so "rain" and "storm" give "rain storm" (10 characters), while
     * inputLength gives 9 because it leaves out the separator.
     */
    val entryText: String
        get() = listOf(triggerText, matchingText).joinToString(" ")

    init {
        require(entryId.isNotBlank()) { "Semantic request entry ID must not be blank" }
        require(triggerText.isNotBlank()) { "Semantic request trigger must not be blank" }
        require(matchingText.isNotBlank()) { "Semantic request match must not be blank" }
    }
}
