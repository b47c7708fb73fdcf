/*
 * Builds a journal summary from entries and their analysis records. Only COMPLETE records that
 * have content and match a known entry are used, sorted by eventAt. One pass over them fills three
 * insertion-ordered maps: theme to (spelling, entry id) rows, exposure source to entry ids, and
 * theme pair to entry ids. These maps yield theme counts, exposure and routine counts, clusters,
 * and pair overlaps, with first-seen order breaking ties. Theme expansions group entries by their
 * first theme and compare the earlier half of each group with the later half.
 */
package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.SynchronicityEntry

class SemanticJournalAnalyzer {
    fun analyze(
        entries: List<SynchronicityEntry>,
        records: List<SemanticAnalysisRecord>,
    ): SemanticJournalSummary {
        // If entries repeat an id, associateBy keeps the last one.
        val entriesById = entries.associateBy { it.id }
        // Records whose entryId is not among entries are dropped. Several COMPLETE records for one
        // entry are all kept, which is why later counts take distinct entry ids.
        val completeAnalyses = records
            .mapNotNull { record ->
                val content = record.content
                if (record.status == SemanticAnalysisStatus.COMPLETE && content != null) {
                    entriesById[record.entryId]?.let { entry -> entry to content }
                } else {
                    null
                }
            }
            .sortedBy { it.first.eventAt }

        val themeEntries = linkedMapOf<String, MutableList<Pair<String, String>>>()
        val exposureEntries = linkedMapOf<ExposureSource, MutableSet<String>>()
        // The key is an unordered two-element set, so themes (a, b) and (b, a) share one list.
        val overlapEntries = linkedMapOf<Set<String>, MutableList<String>>()

        // Processing in eventAt order makes the first stored spelling of a theme the earliest one,
        // and that spelling becomes its displayName.
        completeAnalyses.forEach { (entry, content) ->
            content.canonicalThemes.distinctBy { normalizedSemanticText(it) }.forEach { theme ->
                themeEntries
                    .getOrPut(normalizedSemanticText(theme)) { mutableListOf() }
                    .add(theme to entry.id)
            }
            content.exposureSources.distinct().forEach { source ->
                exposureEntries.getOrPut(source) { mutableSetOf() }.add(entry.id)
            }
            // Themes [A, B, C] produce the pairs {A,B}, {A,C} and {B,C}. Because of distinct(),
            // each pair holds two different normalized themes.
            content.canonicalThemes
                .map { normalizedSemanticText(it) }
                .distinct()
                .let { normalizedThemes ->
                    normalizedThemes.forEachIndexed { firstIndex, firstTheme ->
                        normalizedThemes.drop(firstIndex + 1).forEach { secondTheme ->
                            overlapEntries
                                .getOrPut(setOf(firstTheme, secondTheme)) { mutableListOf() }
                                .add(entry.id)
                        }
                    }
                }
        }

        val firstSeenOrder = themeEntries.keys.withIndex().associate { (index, key) -> key to index }
        // The count is distinct entries, so a duplicate record for the same entry does not raise
        // it. Ties keep the theme's first-seen position.
        val recurringThemes = themeEntries
            .map { (key, rows) ->
                SemanticCount(
                    normalizedKey = key,
                    displayName = rows.first().first,
                    count = rows.map { it.second }.distinct().size,
                )
            }
            .sortedWith(compareByDescending<SemanticCount> { it.count }.thenBy { firstSeenOrder.getValue(it.normalizedKey) })

        // Ties are broken alphabetically by storageKey.
        val exposureSources = exposureEntries
            .map { (source, entryIds) -> SemanticExposureCount(source, entryIds.size) }
            .sortedWith(compareByDescending<SemanticExposureCount> { it.count }.thenBy { it.source.storageKey })

        // analyzedCount counts distinct entries with a complete analysis, while totalCount counts
        // every entry passed in. routineCounts is a filtered view of exposureSources and keeps its
        // order.
        return SemanticJournalSummary(
            analyzedCount = completeAnalyses.map { it.first.id }.distinct().size,
            totalCount = entries.size,
            themeCounts = recurringThemes,
            exposureSourceCounts = exposureSources,
            routineCounts = exposureSources.filter { it.source in ROUTINE_SOURCES },
            clusters = themeEntries
                .mapNotNull { (key, rows) ->
                    val entryIds = rows.map { it.second }.distinct()
                    // A cluster needs the theme in at least two distinct entries, and a
                    // single-entry theme is dropped.
                    if (entryIds.size >= MIN_CLUSTER_SIZE) {
                        SemanticCluster(key, rows.first().first, entryIds)
                    } else {
                        null
                    }
                }
                .sortedWith(compareByDescending<SemanticCluster> { it.entryIds.size }.thenBy { firstSeenOrder.getValue(it.normalizedKey) }),
            themeOverlaps = overlapEntries
                .mapNotNull { (themes, entryIds) ->
                    val distinctEntryIds = entryIds.distinct()
                    // A pair is reported only if at least two distinct entries carry both themes.
                    // Ties are ordered by the sorted themes joined with "|".
                    if (distinctEntryIds.size >= MIN_OVERLAP_SIZE) {
                        SemanticThemeOverlap(themes, distinctEntryIds.size, distinctEntryIds)
                    } else {
                        null
                    }
                }
                .sortedWith(compareByDescending<SemanticThemeOverlap> { it.count }.thenBy { it.themes.sorted().joinToString("|") }),
            themeExpansions = themeExpansions(completeAnalyses),
        )
    }

    /**
     * Only entries with at least one theme take part, grouped by their first theme after
     * normalization. Results are sorted by that theme.
     */
    private fun themeExpansions(
        analyzedEntries: List<Pair<SynchronicityEntry, SemanticAnalysisContent>>,
    ): List<ThemeExpansionInsight> =
        analyzedEntries
            .filter { (_, content) -> content.canonicalThemes.isNotEmpty() }
            .groupBy { (_, content) -> normalizedSemanticText(content.canonicalThemes.first()) }
            .mapNotNull { (theme, rows) -> expansionFor(theme, rows.sortedBy { it.first.eventAt }) }
            .sortedBy { it.normalizedTheme }

    private fun expansionFor(
        theme: String,
        rows: List<Pair<SynchronicityEntry, SemanticAnalysisContent>>,
    ): ThemeExpansionInsight? {
        // Groups of fewer than six entries give no insight.
        if (rows.size < MIN_EXPANSION_ENTRIES) return null

        // Compare the earlier half of the entries with the later half.
        val split = rows.size / 2
        // split rounds down, so with 7 rows the early half has 3 and the late half has 4.
        val early = rows.take(split).map { it.second }
        val late = rows.drop(split).map { it.second }
        val evidence = mutableSetOf<ThemeExpansionEvidence>()

        // The scores average on a 0 to 4 scale. An early average of 1.5 and a late average of 2.5
        // differ by exactly 1.0, which counts as an increase.
        val earlyBreadth = early.map { it.themeBreadth.expansionScore }.average()
        val lateBreadth = late.map { it.themeBreadth.expansionScore }.average()
        if (lateBreadth - earlyBreadth >= MIN_EXPANSION_DELTA) {
            evidence += ThemeExpansionEvidence.BREADTH_INCREASE
        }

        val earlyFlexibility = early.map { it.interpretationFlexibility.expansionScore }.average()
        val lateFlexibility = late.map { it.interpretationFlexibility.expansionScore }.average()
        if (lateFlexibility - earlyFlexibility >= MIN_EXPANSION_DELTA) {
            evidence += ThemeExpansionEvidence.FLEXIBILITY_INCREASE
        }

        // Concept growth needs at least two normalized concepts that appear late but never early.
        val earlyConcepts = early.flatMap { it.relatedConcepts }.map(::normalizedSemanticText).toSet()
        val lateConcepts = late.flatMap { it.relatedConcepts }.map(::normalizedSemanticText).toSet()
        if ((lateConcepts - earlyConcepts).size >= MIN_NEW_CONCEPTS) {
            evidence += ThemeExpansionEvidence.CONCEPT_SET_GROWTH
        }

        // An insight requires both breadth and flexibility to rise. Concept growth is only extra
        // evidence and is never required.
        return if (ThemeExpansionEvidence.BREADTH_INCREASE in evidence &&
            ThemeExpansionEvidence.FLEXIBILITY_INCREASE in evidence
        ) {
            // Entry ids are listed for the whole group in eventAt order.
            ThemeExpansionInsight(theme, evidence, rows.map { it.first.id })
        } else {
            null
        }
    }

    private companion object {
        const val MIN_CLUSTER_SIZE = 2
        const val MIN_EXPANSION_DELTA = 1.0
        const val MIN_EXPANSION_ENTRIES = 6
        const val MIN_NEW_CONCEPTS = 2
        const val MIN_OVERLAP_SIZE = 2

        val ROUTINE_SOURCES = setOf(
            ExposureSource.WORK,
            ExposureSource.DRIVING,
            ExposureSource.HOME,
            ExposureSource.OUTDOORS,
        )
    }
}

/**
 * UNKNOWN scores 2, the same as MODERATE.
 */
private val ThemeBreadth.expansionScore: Int
    get() = when (this) {
        ThemeBreadth.VERY_NARROW -> 0
        ThemeBreadth.NARROW -> 1
        ThemeBreadth.MODERATE -> 2
        ThemeBreadth.BROAD -> 3
        ThemeBreadth.VERY_BROAD -> 4
        ThemeBreadth.UNKNOWN -> 2
    }

/**
 * UNKNOWN scores 2, the same as MODERATE.
 */
private val OrdinalLevel.expansionScore: Int
    get() = when (this) {
        OrdinalLevel.VERY_LOW -> 0
        OrdinalLevel.LOW -> 1
        OrdinalLevel.MODERATE -> 2
        OrdinalLevel.HIGH -> 3
        OrdinalLevel.VERY_HIGH -> 4
        OrdinalLevel.UNKNOWN -> 2
    }
