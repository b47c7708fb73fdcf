/*
 * One entry's stored semantic analysis, whose init checks tie its status to which optional parts
 * are present.
 */
package com.meldelia.app.core.analysis.semantic

data class SemanticAnalysisRecord(
    val entryId: String,
    val status: SemanticAnalysisStatus,
    val inputFingerprint: String,
    val content: SemanticAnalysisContent?,
    val provenance: SemanticAnalysisProvenance?,
    val metric: SemanticMetricResult?,
    val failure: SemanticFailure?,
) {
    init {
        require(entryId.isNotBlank())
        require(inputFingerprint.isNotBlank())
        // COMPLETE or STALE holds exactly when content and provenance are both present; any other
        // status needs at least one of them null.
        require((status in setOf(SemanticAnalysisStatus.COMPLETE, SemanticAnalysisStatus.STALE)) ==
            (content != null && provenance != null))
        // A metric may only exist alongside content.
        require(metric == null || content != null)
        // FAILED or UNAVAILABLE holds exactly when a failure is present.
        require((status in setOf(SemanticAnalysisStatus.FAILED, SemanticAnalysisStatus.UNAVAILABLE)) ==
            (failure != null))
    }
}
