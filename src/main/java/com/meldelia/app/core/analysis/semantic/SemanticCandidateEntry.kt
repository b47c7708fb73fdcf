/*
 * Describes one candidate entry that a SemanticAnalysisRequest carries, and rejects blank fields
 * or too many themes when it is built.
 */
package com.meldelia.app.core.analysis.semantic

data class SemanticCandidateEntry(
    val entryId: String,
    val triggerText: String,
    val matchingText: String,
    val sourceKey: String,
    val canonicalThemes: List<String>
) {
    init {
        require(entryId.isNotBlank()) { "Candidate entry ID must not be blank" }
        require(triggerText.isNotBlank()) { "Candidate trigger must not be blank" }
        require(matchingText.isNotBlank()) { "Candidate match must not be blank" }
        require(sourceKey.isNotBlank()) { "Candidate source must not be blank" }
        // An empty theme list passes, but six themes throw IllegalArgumentException.
        require(canonicalThemes.size <= 5) { "Candidate themes exceed the limit" }
    }
}
