/*
 * Groups entry ids under one normalized theme key and its display name.
 */
package com.meldelia.app.core.analysis.semantic

data class SemanticCluster(
    val normalizedKey: String,
    val displayName: String,
    val entryIds: List<String>,
)
