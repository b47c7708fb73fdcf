/*
 * Carries the analysis, prompt and schema versions, the model and the timestamp behind one
 * semantic analysis.
 */
package com.meldelia.app.core.analysis.semantic

import java.time.Instant

data class SemanticAnalysisProvenance(
    val analysisVersion: String,
    val promptVersion: String,
    val schemaVersion: String,
    val model: String,
    val analyzedAt: Instant,
) {
    /**
     * A blank text field throws IllegalArgumentException; analyzedAt is not checked.
     */
    init {
        require(analysisVersion.isNotBlank())
        require(promptVersion.isNotBlank())
        require(schemaVersion.isNotBlank())
        require(model.isNotBlank())
    }
}
