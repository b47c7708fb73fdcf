/*
 * Carries the journal-wide semantic aggregates as one immutable value: the count of analyzed
 * entries against the total, alongside the theme, exposure source, routine, cluster, overlap and
 * theme expansion lists.
 */
package com.meldelia.app.core.analysis.semantic

data class SemanticJournalSummary(
    val analyzedCount: Int,
    val totalCount: Int,
    val themeCounts: List<SemanticCount>,
    val exposureSourceCounts: List<SemanticExposureCount>,
    val routineCounts: List<SemanticExposureCount>,
    val clusters: List<SemanticCluster>,
    val themeOverlaps: List<SemanticThemeOverlap>,
    val themeExpansions: List<ThemeExpansionInsight>
)
