/*
 * Pairs the source and target entry IDs of one transition, rejecting blank IDs and any pair whose
 * two IDs are equal.
 */
package com.meldelia.app.core.analysis.patterns

data class SequenceEvidence(
    val sourceEntryId: String,
    val targetEntryId: String,
) {
    init {
        require(sourceEntryId.isNotBlank() && targetEntryId.isNotBlank()) {
            "Sequence evidence IDs must not be blank"
        }
        require(sourceEntryId != targetEntryId) { "A sequence transition must contain two distinct entries" }
    }
}
