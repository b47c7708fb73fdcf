/*
 * Pairs a source context with its entry ID, rejecting blank or whitespace-only IDs.
 */
package com.meldelia.app.core.analysis.commonoccurrence

data class ObservedSource(
    val entryId: String,
    val source: SourceContext,
) {
    init {
        require(entryId.isNotBlank()) { "Observed source entry ID must not be blank" }
    }
}
