/*
 * Records one entry's semantic metrics with the engine versions and time that produced them, and
 * rejects invalid values at construction.
 */
package com.meldelia.app.core.analysis.semantic

import java.time.Instant

data class SemanticMetricResult(
    val entryId: String,
    val matchStrength: Int,
    val expectedness: Expectedness,
    val exposureOpportunity: ExposureOpportunity,
    val commonnessClass: LanguageCommonnessClass,
    val metricEngineVersion: String,
    val commonnessEngineVersion: String,
    val calculatedAt: Instant,
) {
    init {
        require(entryId.isNotBlank())
        // Both bounds are inclusive, so 0 and 100 pass but 101 throws IllegalArgumentException.
        require(matchStrength in 0..100)
        require(metricEngineVersion.isNotBlank())
        require(commonnessEngineVersion.isNotBlank())
    }
}
