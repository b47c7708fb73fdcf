/*
 * Bundles overlapping themes with a count and the related entry IDs.
 */
package com.meldelia.app.core.analysis.semantic

data class SemanticThemeOverlap(
    val themes: Set<String>,
    val count: Int,
    val entryIds: List<String>,
)
