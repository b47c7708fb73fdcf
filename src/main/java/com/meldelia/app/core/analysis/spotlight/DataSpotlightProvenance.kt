/*
 * Records the prompt version, schema version and model behind a spotlight, plus its generation
 * time.
 */
package com.meldelia.app.core.analysis.spotlight

import java.time.Instant

data class DataSpotlightProvenance(
    val promptVersion: String,
    val schemaVersion: String,
    val model: String,
    val generatedAt: Instant,
) {
    /**
     * Blank values throw IllegalArgumentException.
     */
    init {
        require(promptVersion.isNotBlank())
        require(schemaVersion.isNotBlank())
        require(model.isNotBlank())
    }
}
