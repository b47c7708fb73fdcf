package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.AnalysisEntryFeatureExtractor
import com.meldelia.app.core.analysis.patterns.PatternsSnapshot
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.model.SynchronicityEntry

// Builds a deep scan request from the entries, patterns and semantic records: it checks the
// inputs, derives the feature, alias and theme lookups, gathers the candidate drafts, ranks and
// trims them, and assembles the evidence excerpts.
class DeepScanCandidateEngine(
    private val featureExtractor: AnalysisEntryFeatureExtractor = AnalysisEntryFeatureExtractor(),
    private val cancellationCheck: suspend () -> Unit = {},
) {
    suspend fun build(
        entries: List<SynchronicityEntry>,
        patterns: PatternsSnapshot,
        semantics: List<SemanticAnalysisRecord>,
    ): DeepScanRequest {
        cancellationCheck()
        require(entries.size >= 15) { "Deep Scan needs 15 entries" }

        require(entries.map { it.id }.all { it.isNotBlank() }) { "Entry IDs must not be blank" }
        // Duplicate ids would make the associateBy lookups below silently keep only the last
        // entry.
        require(entries.map { it.id }.distinct().size == entries.size) { "Entry IDs must be unique" }

        // sortedBy is stable, so entries with the same eventAt keep their input order.
        val entriesInEventOrder = entries.sortedBy { it.eventAt }
        val currentEntryIds = entriesInEventOrder.map { it.id }
        require(
            patterns.entryCount == entriesInEventOrder.size &&
                patterns.analyzedEntryIds.sorted() == currentEntryIds,
        ) { "Patterns snapshot must match the current entry snapshot" }

        val features = entriesInEventOrder.mapIndexed { index, entry ->
            checkCancellation(index)
            featureExtractor.extract(entry)
        }
        cancellationCheck()
        val entryById = entriesInEventOrder.associateBy { it.id }
        val featureById = features.associateBy { it.entryId }
        val aliases = AliasSet.create(features)
        val currentSemantics = selectCurrentSemantics(semantics, currentEntryIds.toHashSet())
        val semanticById = currentSemantics.associateBy { it.entryId }
        // A record with null content throws IllegalArgumentException. Themes are normalized,
        // filtered, deduplicated and sorted so equal theme sets compare equal.
        val validThemesByEntry = currentSemantics.associate { record ->
            val content = requireNotNull(record.content)
            record.entryId to content.canonicalThemes
                .asSequence()
                .map(::normalizeTheme)
                .filter(::isUsableTheme)
                .distinct()
                .sorted()
                .toList()
        }

        val drafts = mutableListOf<CandidateDraft>()
        addPatternDrafts(drafts, patterns.patterns, entryById, semanticById, aliases)
        addExactRepetitionDrafts(drafts, features, entryById, semanticById, aliases)
        addSemanticDrafts(drafts, features, validThemesByEntry, entryById, semanticById, aliases)
        cancellationCheck()

        // distinctBy keeps the first draft for each id, so pattern drafts win over
        // exact-repetition drafts, and those win over semantic drafts. Label and id break score
        // ties so the ranking is deterministic.
        val rankedCandidates = drafts
            .asSequence()
            .filter { it.supportingEntryIds.isNotEmpty() }
            .distinctBy { it.id }
            .sortedWith(
                compareByDescending<CandidateDraft> { it.localScore }
                    .thenBy { it.label }
                    .thenBy { it.id },
            )
            .toList()

        val selectedCandidates = ArrayList<DeepScanCandidate>(12)
        val requestedEvidenceIds = LinkedHashSet<String>()

        rankedCandidates.forEachIndexed { index, draft ->
            checkCancellation(index)
            if (selectedCandidates.size < 12) {
                // At most 4 excerpts per candidate and 24 distinct excerpts overall.
                val supportingEntryIds = ArrayList<String>(4)
                for (entryId in evidenceOrder(draft.supportingEntryIds, entryById)) {
                    if (supportingEntryIds.size < 4) {
                        val isNewEvidence = entryId !in requestedEvidenceIds && entryId !in supportingEntryIds
                        val pendingNewEvidence = supportingEntryIds.count { it !in requestedEvidenceIds }
                        // An entry already requested by an earlier candidate is always admitted. A
                        // new one is admitted only while the global total, counting new ones
                        // already pending here, stays under 24. Example: with 22 requested and 1
                        // pending, the next new entry makes 24; any further new entry is skipped.
                        if (!isNewEvidence || requestedEvidenceIds.size + pendingNewEvidence < 24) {
                            supportingEntryIds += entryId
                        }
                    }
                }

                // A candidate whose evidence was all refused is dropped and does not use one of
                // the 12 slots.
                if (supportingEntryIds.isNotEmpty()) {
                    requestedEvidenceIds += supportingEntryIds
                    selectedCandidates += DeepScanCandidate(
                        id = draft.id,
                        kind = draft.kind,
                        label = draft.label,
                        localScore = draft.localScore,
                        metrics = draft.metrics,
                        supportingEntryIds = supportingEntryIds,
                    )
                }
            }
        }
        cancellationCheck()

        val excerpts = evidenceOrder(requestedEvidenceIds, entryById).mapIndexed { index, entryId ->
            checkCancellation(index)
            // getValue does not throw here because every requested id came from a draft's
            // supporting ids matched against entryById.
            val entry = entryById.getValue(entryId)
            val feature = featureById.getValue(entryId)
            DeepScanEvidenceExcerpt(
                entryRef = entry.id,
                eventAtEpochMillis = entry.eventAt.toEpochMilli(),
                timezoneId = entry.source.storageKey,
                triggerText = codePointPrefix(
                    aliases.sanitize(entry.triggerEvent),
                    200,
                ),
                matchingText = codePointPrefix(
                    aliases.sanitize(entry.matchingEvent),
                    200,
                ),
                notesText = entry.notes
                    ?.let(aliases::sanitize)
                    ?.let { codePointPrefix(it, 240) }
                    ?.takeIf { it.isNotBlank() },
                people = (feature.people + listOfNotNull(feature.witnessIdentity))
                    .mapNotNull { identity -> aliases.people[identity.normalizedKey] }
                    .distinct()
                    .sortedBy { it },
                location = feature.location?.normalizedKey?.let(aliases.locations::get),
            )
        }

        // minOf and maxOf cannot throw here because build requires at least 15 entries.
        return DeepScanRequest(
            entryCount = entriesInEventOrder.size,
            timeRangeStart = entriesInEventOrder.minOf { it.eventAt },
            timeRangeEnd = entriesInEventOrder.maxOf { it.eventAt },
            candidates = selectedCandidates,
            evidenceExcerpts = excerpts,
        )
    }

    private companion object {
        const val CANCELLATION_CHECK_INTERVAL = 32
    }
}
