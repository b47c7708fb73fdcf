/*
 * Combines two version strings and an analysis context; data-class equality makes matching keys
 * compare equal.
 */
package com.meldelia.app.data.analysis

internal data class CacheKey(
    val sourceVersion: String,
    val checkpointVersion: String,
    val analysisContext: AnalysisContext
)
