package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.AnalysisEntry
import com.meldelia.app.core.analysis.patterns.Pattern
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.model.SynchronicityEntry

// Builds candidate drafts from analysis patterns and from repeated text features.
internal class DeepScanCandidateEngine(private val configuration: DeepScanConfiguration) {
    private companion object

    private suspend fun addPatternDrafts(
        drafts: MutableList<CandidateDraft>,
        patterns: List<Pattern>,
        entryById: Map<String, SynchronicityEntry>,
        semanticsById: Map<String, SemanticAnalysisRecord>,
        aliases: AliasSet
    ) {
        patterns.sortedBy { it.id }.forEachIndexed { index, pattern ->
            checkCancellation(index)
            val kind = pattern.kind.toDeepScanKind()
            // Only entries that are part of the current scan are kept.
            val entryIds = pattern.supportingEntryIds
                .filter { entryById.containsKey(it) }
                .distinct()
                .sorted()
            if (entryIds.isNotEmpty()) {
                drafts.add(
                    candidateDraft(
                        kind,
                        "pattern:" + pattern.kind.storageKey + ":" + pattern.id + ":" + pattern.key,
                        aliases.sanitize(pattern.key),
                        pattern.score,
                        entryIds,
                        entryById,
                        semanticsById,
                        pattern.metrics
                    )
                )
            }
        }
    }

    private suspend fun addExactRepetitionDrafts(
        drafts: MutableList<CandidateDraft>,
        features: List<AnalysisEntry>,
        entryById: Map<String, SynchronicityEntry>,
        semanticsById: Map<String, SemanticAnalysisRecord>,
        aliases: AliasSet
    ) {
        val groups = LinkedHashMap<String, MutableList<String>>()
        val labels = LinkedHashMap<String, String>()
        features.forEachIndexed { index, entry ->
            checkCancellation(index)
            entry.combinedText.unigrams.forEach { feature ->
                val key = "unigram:" + feature.normalizedKey
                groups.getOrPut(key) { ArrayList() }.add(entry.entryId)
                // The first entry's display name wins for each key.
                labels.putIfAbsent(key, feature.displayName)
            }
            entry.combinedText.bigrams.forEach { feature ->
                val key = "bigram:" + feature.normalizedKey
                groups.getOrPut(key) { ArrayList() }.add(entry.entryId)
                labels.putIfAbsent(key, feature.displayName)
            }
        }
        // Sorting by key keeps the draft order independent of the input order.
        groups.toSortedMap().entries.forEachIndexed { index, (key, entryIds) ->
            checkCancellation(index)
            // An entry may repeat a feature, so duplicates are removed and entries are counted,
            // not hits.
            val distinctEntryIds = entryIds.distinct().sorted()
            if (distinctEntryIds.size < PatternsAnalysisPolicy.Production.associationMinimumOccurrences) {
                return@forEachIndexed
            }
            // Every group comes from an item of features, so features is never empty here. Three
            // of ten entries gives 0.3.
            val coverage = distinctEntryIds.size.toDouble() / features.size
            // The key still carries its "unigram:" or "bigram:" prefix, so it counts toward
            // length: "bigram:dream" is 12 code points, giving 0.3; the score reaches 1.0 at 40
            // code points.
            val lengthScore = (key.codePointCount(0, key.length) / 40.0).coerceIn(0.0, 1.0)
            // Bigrams weigh more than single words.
            val kindWeight = if (key.startsWith("bigram:")) 1.0 else 0.55
            // The weights 0.55, 0.25 and 0.2 sum to 1.0. Coverage 0.3 and length 0.3 on a bigram
            // give 0.165 + 0.075 + 0.2 = 0.44.
            drafts.add(
                candidateDraft(
                    DeepScanCandidateKind.EXACT_REPETITION,
                    key,
                    aliases.sanitize(labels.getValue(key)),
                    (0.55 * coverage + 0.25 * lengthScore + 0.2 * kindWeight).coerceIn(0.0, 1.0),
                    distinctEntryIds,
                    entryById,
                    semanticsById
                )
            )
        }
    }
}
