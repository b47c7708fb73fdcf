/*
 * Pairs an ExposureSource with an integer count value.
 */
package com.meldelia.app.core.analysis.semantic

data class SemanticExposureCount(
    val source: ExposureSource,
    val count: Int,
)
