/*
 * Turns journal entries into a dream snapshot: tagged entries with notes become analyzed dreams,
 * tagged entries without notes are listed as missing, and recurring accepted features become
 * patterns. Each narrative is hashed to a SHA-256 fingerprint, and stored corrections apply only
 * when their fingerprint matches, so editing a dream's text sets older corrections aside instead
 * of applying them. Extracted features are merged per feature with those corrections.
 * similarDreams reads a snapshot from analyze and ranks other dreams by overlap of accepted
 * features. Both methods run on the injected dispatcher and yield between items, so long runs can
 * be cancelled.
 */
package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.DreamEntry
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.containsDreamTag
import com.meldelia.app.core.model.ownedImmutableList
import com.meldelia.app.core.model.toSynchronicityEntry
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Returns the notes only for a dream-tagged entry whose notes are not blank, otherwise null, which
 * analyze counts as a missing narrative.
 */
fun dreamNarrative(entry: SynchronicityEntry): String? {
    val text = entry.notes ?: return null
    return text.takeIf { it.isNotBlank() && entry.tags.containsDreamTag() }
}

/**
 * Lowercase hex SHA-256 of the UTF-8 narrative, always 64 characters; any change to the text, even
 * whitespace, gives a new fingerprint and detaches earlier corrections.
 */
fun dreamContentFingerprint(narrative: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(narrative.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }

class DreamAnalysisEngine(
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Converts each DreamEntry and delegates to analyze, so the same validation and ordering
     * apply.
     */
    suspend fun analyzeDreams(
        entries: List<DreamEntry>,
        overrides: List<DreamOverride> = emptyList(),
    ): DreamSnapshot =
        analyze(
            entries.map(DreamEntry::toSynchronicityEntry),
            overrides,
        )

    suspend fun analyze(
        entries: List<SynchronicityEntry>,
        overrides: List<DreamOverride> = emptyList(),
    ): DreamSnapshot = withContext(dispatcher) {
        // Duplicate entry IDs throw IllegalArgumentException before any analysis is done.
        require(entries.map(SynchronicityEntry::id).distinct().size == entries.size) {
            "Dream analysis requires unique entry IDs"
        }
        // One override per entry and feature, stale ones included: two overrides for the same pair
        // with different fingerprints also fail here.
        require(overrides.map { it.entryId to it.feature }.distinct().size == overrides.size) {
            "Dream analysis requires one correction per entry and feature"
        }
        val overridesByEntry = overrides.groupBy(DreamOverride::entryId)
        val dreams = mutableListOf<AnalyzedDream>()
        val missing = mutableListOf<String>()
        var tagged = 0
        val extractor = DreamFeatureExtractor()
        // Newest event first, ties broken by ID, so dreams and the entry IDs inside each pattern
        // come out in a stable order.
        entries
            .sortedWith(compareByDescending(SynchronicityEntry::eventAt).thenBy(SynchronicityEntry::id))
            .forEach { entry ->
                yield()
                // Untagged entries are skipped and not counted in tagged.
                if (!entry.tags.containsDreamTag()) return@forEach
                tagged += 1
                val narrative = dreamNarrative(entry)
                // Tagged but without usable notes: recorded in missing, with no findings.
                if (narrative == null) {
                    missing += entry.id
                    return@forEach
                }
                val fingerprint = dreamContentFingerprint(narrative)
                val entryOverrides = overridesByEntry[entry.id].orEmpty()
                // Only corrections made against the current narrative content apply
                val activeOverrides = entryOverrides
                    .filter { it.contentFingerprint == fingerprint }
                    .associateBy(DreamOverride::feature)
                // If the extractor returns two findings for one feature, associateBy keeps the
                // last.
                val evidenceByFeature = extractor.extract(narrative).associateBy(DreamFinding::feature)
                val findings = mutableListOf<DreamFinding>()
                // A feature becomes a finding when it has evidence, a current decision, or both; a
                // decision alone gives an empty evidence list. Findings follow enum order.
                DreamFeature.entries.forEach { feature ->
                    val evidence = evidenceByFeature[feature]
                    val decision = activeOverrides[feature]?.decision
                    if (evidence != null || decision != null) {
                        findings += DreamFinding(
                            feature = feature,
                            evidence = evidence?.evidence.orEmpty(),
                            decision = decision,
                        )
                    }
                }
                // hasStaleCorrections is true when any override for this entry was made against
                // other text, even if other overrides still match.
                dreams += AnalyzedDream(
                    entry = entry,
                    contentFingerprint = fingerprint,
                    findings = findings,
                    hasStaleCorrections = entryOverrides.any { it.contentFingerprint != fingerprint },
                )
            }

        // A pattern lists every dream with an accepted finding for the feature; features with none
        // are dropped. Patterns sort by count descending, then by feature declaration order.
        val patterns = DreamFeature.entries.mapNotNull { feature ->
            yield()
            val matchingDreams = dreams.filter { dream ->
                dream.findings.any { it.feature == feature && it.accepted }
            }
            matchingDreams.takeIf { it.isNotEmpty() }?.let {
                DreamPattern(feature, it.map { dream -> dream.entry.id })
            }
        }.sortedWith(compareByDescending<DreamPattern>(DreamPattern::count).thenBy { it.feature.ordinal })

        DreamSnapshot(dreams, patterns, tagged, missing)
    }

    /**
     * Returns up to three other dreams sharing accepted features with the given one; an unknown ID
     * or a source with too few features gives an empty list.
     */
    suspend fun similarDreams(snapshot: DreamSnapshot, entryId: String): List<DreamSimilarity> =
        withContext(dispatcher) {
            require(snapshot.dreams.map { it.entry.id }.distinct().size == snapshot.dreams.size) {
                "Dream similarity requires unique entry IDs"
            }
            val source = snapshot.dreams.firstOrNull { it.entry.id == entryId } ?: return@withContext emptyList()
            val sourceFeatures = source.findings.filter(DreamFinding::accepted).map(DreamFinding::feature).toSet()
            // Similarity needs at least two accepted features, one of them a motif
            if (sourceFeatures.size < 2 || sourceFeatures.none { it.kind == DreamFeatureKind.Motif }) {
                return@withContext emptyList()
            }

            // Each result is paired with its candidate so score ties can be broken by newer event
            // time, then ID, before the top three are kept.
            snapshot.dreams.mapNotNull { candidate ->
                yield()
                if (candidate.entry.id == entryId) return@mapNotNull null
                val candidateFeatures = candidate.findings.filter(DreamFinding::accepted).map(DreamFinding::feature).toSet()
                // Shared features keep enum order; a candidate needs two shared, at least one a
                // motif.
                val shared = DreamFeature.entries.filter { it in sourceFeatures && it in candidateFeatures }
                if (shared.size < 2 || shared.none { it.kind == DreamFeatureKind.Motif }) return@mapNotNull null
                // Shared over the union of accepted features. Example: source {A,B,C} with
                // candidate {A,B,D} gives 2/4 = 0.5, kept; with {A,B,D,E,F} it is 2/6 ≈ 0.33,
                // below 0.35, dropped.
                val score = shared.size.toDouble() / (sourceFeatures + candidateFeatures).size
                if (score >= MIN_SIMILARITY) {
                    candidate to DreamSimilarity(candidate.entry.id, shared, score)
                } else {
                    null
                }
            }.sortedWith(
                compareByDescending<Pair<AnalyzedDream, DreamSimilarity>> { it.second.score }
                    .thenByDescending { it.first.entry.eventAt }
                    .thenBy { it.first.entry.id },
            ).take(MAX_SIMILAR_DREAMS).map { it.second }.ownedImmutableList()
        }

    private companion object {
        /**
         * Inclusive score threshold; MAX_SIMILAR_DREAMS caps the returned list.
         */
        const val MIN_SIMILARITY = 0.35
        const val MAX_SIMILAR_DREAMS = 3
    }
}
