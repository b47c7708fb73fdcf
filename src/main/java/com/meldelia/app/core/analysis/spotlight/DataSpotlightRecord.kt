package com.meldelia.app.core.analysis.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticFailure

data class DataSpotlightRecord(
    val sourceEntryId: String,
    val status: DataSpotlightStatus,
    val inputFingerprint: String,
    val statement: String?,
    val provenance: DataSpotlightProvenance?,
    val failure: SemanticFailure?,
) {
    /**
     * Any violated rule below throws IllegalArgumentException, so no inconsistent record can be
     * built.
     */
    init {
        require(sourceEntryId.isNotBlank())
        require(inputFingerprint.isNotBlank())
        // Only a complete record carries both a statement and its provenance.
        require((status == DataSpotlightStatus.COMPLETE) == (statement != null && provenance != null))
        // A present statement must hold non-whitespace text; blank strings fail construction.
        require(statement == null || statement.isNotBlank())
        // A failure is present exactly for failed or unavailable records.
        require((status in setOf(DataSpotlightStatus.FAILED, DataSpotlightStatus.UNAVAILABLE)) == (failure != null))
    }
}
