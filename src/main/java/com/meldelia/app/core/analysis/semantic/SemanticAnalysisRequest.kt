/*
 * Holds one entry's texts, type, time-gap and source keys, tags, optional context and up to 12
 * candidate entries for semantic analysis. The public constructor copies both lists with
 * ownedImmutableList, passes them to the private primary constructor and then validates its
 * arguments, throwing IllegalArgumentException on the first failed check.
 * @ConsistentCopyVisibility makes copy() as private as the primary constructor, so callers cannot
 * use copy() to skip the copying or the checks.
 */
package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.ownedImmutableList

// The private constructor only receives lists that are already owned immutable copies.
@ConsistentCopyVisibility
data class SemanticAnalysisRequest private constructor(
    val entryId: String,
    val triggerText: String,
    val matchingText: String,
    val triggerTypeKey: String,
    val matchingTypeKey: String,
    val timeGapKey: String,
    val customTimeGapMillis: Long?,
    val sourceKey: String,
    val tags: List<String>,
    val context: String?,
    val candidates: List<SemanticCandidateEntry>,
    private val immutableMarker: SemanticImmutableMarker
) {
    /**
     * The trailing SemanticImmutableMarker parameter is the only thing that keeps this parameter
     * list from clashing with the primary constructor's.
     */
    constructor(
        entryId: String,
        triggerText: String,
        matchingText: String,
        triggerTypeKey: String,
        matchingTypeKey: String,
        timeGapKey: String,
        customTimeGapMillis: Long?,
        sourceKey: String,
        tags: List<String>,
        context: String?,
        candidates: List<SemanticCandidateEntry>
    ) : this(
        entryId,
        triggerText,
        matchingText,
        triggerTypeKey,
        matchingTypeKey,
        timeGapKey,
        customTimeGapMillis,
        sourceKey,
        tags.ownedImmutableList(),
        context,
        candidates.ownedImmutableList(),
        SemanticImmutableMarker
    ) {
        require(entryId.isNotBlank()) { "Entry ID must not be blank" }
        require(triggerText.isNotBlank()) { "Trigger must not be blank" }
        require(matchingText.isNotBlank()) { "Match must not be blank" }
        require(triggerTypeKey.isNotBlank() && matchingTypeKey.isNotBlank()) { "Type keys must not be blank" }
        require(timeGapKey.isNotBlank() && sourceKey.isNotBlank()) { "Time gap and source keys must not be blank" }
        // Null means no custom gap, while 0 or a negative value is rejected.
        require(customTimeGapMillis == null || customTimeGapMillis > 0) { "Custom time gap must be positive" }
        require(tags.size <= 10) { "Tags exceed the limit" }
        require(candidates.size <= 12) { "Candidates exceed the limit" }
        // IDs [a, b, a] give 2 distinct values against 3 candidates, so the request is rejected.
        require(candidates.map(SemanticCandidateEntry::entryId).distinct().size == candidates.size) { "Candidate IDs must be unique" }
        require(candidates.none { candidate -> candidate.entryId == entryId }) { "Current entry cannot be a candidate" }
    }
}
