/*
 * Bundles one normalized theme with its evidence set and supporting entry IDs.
 */
package com.meldelia.app.core.analysis.semantic

data class ThemeExpansionInsight(
    val normalizedTheme: String,
    val evidence: Set<ThemeExpansionEvidence>,
    val supportingEntryIds: List<String>,
)
