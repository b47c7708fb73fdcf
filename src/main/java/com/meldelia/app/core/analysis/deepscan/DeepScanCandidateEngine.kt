/*
 * Turns the current entries, a patterns snapshot and semantic records into a deep scan request
 * made of ranked candidates and evidence excerpts with names replaced by aliases. build checks the
 * inputs, extracts features and builds an AliasSet, then three draft producers append to one
 * shared draft list, each scoring through candidateDraft. The drafts are deduplicated by stable
 * id, ranked by local score and cut to 12 candidates that together cite at most 24 excerpts. Every
 * label and excerpt text passes through AliasSet.sanitize, and the injected cancellationCheck runs
 * between phases and every 32 items inside loops.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.AnalysisEntry
import com.meldelia.app.core.analysis.patterns.AnalysisEntryFeatureExtractor
import com.meldelia.app.core.analysis.patterns.IdentityFeature
import com.meldelia.app.core.analysis.patterns.Pattern
import com.meldelia.app.core.analysis.patterns.PatternKind
import com.meldelia.app.core.analysis.patterns.PatternMetrics
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.meldelia.app.core.analysis.patterns.PatternsSnapshot
import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.model.SynchronicityEntry
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lowercase hex digit alphabet, indexed by a 4-bit nibble in stableCandidateId.
 */
private const val HEX = "0123456789abcdef"

/**
 * Seven pattern kinds collapse into ROUTINE and two into TEMPORAL_CLUSTER; because this when is an
 * expression with no else, every new PatternKind entry needs a branch here before the code
 * compiles.
 */
internal fun PatternKind.toDeepScanKind(): DeepScanCandidateKind = when (this) {
    PatternKind.Frequency,
    PatternKind.Significance,
    PatternKind.Recurrence,
    PatternKind.Theme,
    PatternKind.Number,
    PatternKind.Trend,
    PatternKind.Anomaly,
    -> DeepScanCandidateKind.ROUTINE
    PatternKind.Temporal,
    PatternKind.Burst,
    -> DeepScanCandidateKind.TEMPORAL_CLUSTER
    PatternKind.Relationship -> DeepScanCandidateKind.THEME_RELATIONSHIP
    PatternKind.Sequence -> DeepScanCandidateKind.SEQUENCE
    PatternKind.AttentionEffect -> DeepScanCandidateKind.ATTENTION_EFFECT
}

/**
 * A null lift or effect size counts as 0.0, and the bands are tried from highest to lowest, so
 * either value alone can raise the result: lift 2.4 with effect 0.3 gives UNUSUAL, and a null lift
 * with effect 0.8 gives HIGHLY_UNUSUAL.
 */
internal fun expectednessFor(lift: Double?, effectSize: Double?): Expectedness = when {
    (lift ?: 0.0) >= 3.0 || (effectSize ?: 0.0) >= 0.75 ->
        Expectedness.HIGHLY_UNUSUAL
    (lift ?: 0.0) >= 2.0 || (effectSize ?: 0.0) >= 0.50 ->
        Expectedness.UNUSUAL
    (lift ?: 0.0) >= 1.25 || (effectSize ?: 0.0) >= 0.25 ->
        Expectedness.MODERATELY_UNUSUAL
    else -> Expectedness.EXPECTED
}

/**
 * Removes duplicate ids, then orders by significance from highest to lowest, then by newest
 * eventAt, then by id text, so the order is fully determined; getValue throws for any id missing
 * from entryById.
 */
internal fun evidenceOrder(
    ids: Iterable<String>,
    entryById: Map<String, SynchronicityEntry>,
): List<String> = ids
    .distinct()
    .sortedWith(
        compareByDescending<String> { entryById.getValue(it).significance }
        .thenByDescending { entryById.getValue(it).eventAt }
        .thenBy { it },
    )

/**
 * The same kind and key always give the same id, which lets build's distinctBy merge drafts that
 * describe the same thing; an EXACT_REPETITION draft becomes "candidate:exact_repetition:"
 * followed by 24 hex digits.
 */
internal fun stableCandidateId(
    kind: DeepScanCandidateKind,
    stableKey: String,
): String {
    // Only the first 12 bytes of the 32-byte SHA-256 digest are used, giving 24 hex characters.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(stableKey.toByteArray(StandardCharsets.UTF_8))
    val compact = buildString(24) {
        for (index in 0 until 12) {
            // Masking with 0xff turns a negative signed byte into 0 to 255, so both nibble indexes
            // stay within 0 to 15.
            val value = digest[index].toInt() and 0xff
            append(HEX[value ushr 4])
            append(HEX[value and 0x0f])
        }
    }
    // Kotlin's lowercase with Locale.ROOT keeps the prefix the same on every device locale.
    return "candidate:${kind.name.lowercase(Locale.ROOT)}:$compact"
}

/**
 * Trims, merges each run of Unicode separators or whitespace into one space, and lowercases
 * without regard to locale, so "  Red \t Door " becomes "red door".
 */
internal fun normalizeKey(value: String): String = value
    .trim()
    .replace(Regex("""[\p{Z}\s]+"""), " ")
    .lowercase(Locale.ROOT)

/**
 * Counts and cuts by code points rather than UTF-16 units, so a surrogate pair is never split; the
 * substring runs only when the text is longer than maximum, which guarantees the offset exists.
 */
internal fun String.codePointPrefix(maximum: Int): String = if (codePointCount(0, length) <= maximum) {
    this
} else {
    substring(0, offsetByCodePoints(0, maximum))
}

/**
 * Parses the number after the last space, so "Person 12" gives 12 and aliases sort as 2 before 10;
 * text that does not end in an integer throws NumberFormatException.
 */
internal fun aliasNumber(alias: String): Int = alias.substringAfterLast(' ').toInt()

/**
 * Each key gets an insertion-ordered set, so adding the same entry twice under one key counts it
 * once.
 */
internal fun <K> MutableMap<K, MutableSet<String>>.addSupport(key: K, entryId: String) {
    getOrPut(key, ::linkedSetOf).add(entryId)
}

// Length-prefixed key over every semantic content field and the optional metric.
fun semanticContentMetricKey(record: SemanticAnalysisRecord): String {
    val key = LengthPrefixedSemanticKey()
    // Records without content make this throw IllegalArgumentException; the order of the put calls
    // below is part of the key, so reordering or adding fields changes every key and every tie
    // order that depends on it.
    val content = requireNotNull(record.content)
    key.put(content.semanticSimilarity.storageKey)
    key.put(content.matchSpecificity.storageKey)
    key.put(content.triggerSpecificity.storageKey)
    key.put(content.languageCommonnessClass.storageKey)
    key.put(content.baseRateClass.storageKey)
    key.put(content.themeBreadth.storageKey)
    key.put(content.interpretationFlexibility.storageKey)
    key.put(content.contextPredictability.storageKey)
    key.putList(content.exposureSources) { put(it.storageKey) }
    key.put(content.primingPotential.storageKey)
    key.put(content.retrospectiveMatch.storageKey)
    key.put(content.retrospectiveMatchConfidence.storageKey)
    key.put(content.retrospectiveMatchReason)
    key.putList(content.canonicalThemes) { put(it) }
    key.putList(content.relatedConcepts) { put(it) }
    key.putList(content.candidateExplanations) { explanation ->
        put(explanation.category.storageKey)
        put(explanation.relevance.storageKey)
        put(explanation.confidence.storageKey)
        putList(explanation.reasonCodes) { put(it.storageKey) }
        put(explanation.evidenceSummary)
    }
    key.putList(content.reasonCodes) { put(it.storageKey) }
    key.put(content.evidenceSummary)
    key.put(content.analysisConfidence.storageKey)
    key.put(content.conciseExplanation)
    key.putList(content.relatedEntries) { relatedEntry ->
        put(relatedEntry.entryId)
        put(relatedEntry.relationship.storageKey)
        put(relatedEntry.confidence.storageKey)
        putList(relatedEntry.reasonCodes) { put(it.storageKey) }
    }
    // The metric part includes calculatedAt down to seconds and nanoseconds, so two otherwise
    // equal metrics calculated at different instants give different keys.
    key.putNullable(record.metric) { metric ->
        put(metric.entryId)
        put(metric.matchStrength)
        put(metric.expectedness.storageKey)
        put(metric.exposureOpportunity.storageKey)
        put(metric.commonnessClass.storageKey)
        put(metric.metricEngineVersion)
        put(metric.commonnessEngineVersion)
        put(metric.calculatedAt.epochSecond)
        put(metric.calculatedAt.nano)
    }
    return key.finish()
}

// Builds a deep scan request from the entries, patterns and semantic records: it checks the
// inputs, derives the feature, alias and theme lookups, gathers the candidate drafts, ranks and
// trims them, and assembles the evidence excerpts.
class DeepScanCandidateEngine(
    private val featureExtractor: AnalysisEntryFeatureExtractor = AnalysisEntryFeatureExtractor(),
    private val cancellationCheck: suspend () -> Unit = {},
) {
    // Throws IllegalArgumentException for fewer than 15 entries, blank or duplicate ids, or a
    // patterns snapshot that does not match the entries.
    suspend fun build(
        entries: List<SynchronicityEntry>,
        patterns: PatternsSnapshot,
        semantics: List<SemanticAnalysisRecord>,
    ): DeepScanRequest {
        // Checked once before any validation or feature work starts.
        cancellationCheck()
        require(entries.size >= 15) { "Deep Scan needs 15 entries" }

        require(entries.map { it.id }.all { it.isNotBlank() }) { "Entry IDs must not be blank" }
        // Uniqueness matters because the associateBy maps below would otherwise quietly keep only
        // the last entry with a repeated id.
        require(entries.map { it.id }.distinct().size == entries.size) { "Entry IDs must be unique" }

        // sortedBy is stable, so entries with equal eventAt keep their input order, and every
        // later loop follows this event order.
        val entriesInEventOrder = entries.sortedBy { it.eventAt }
        val currentEntryIds = entriesInEventOrder.map { it.id }
        // Both the count and the sorted id lists must match, so a snapshot built for another set
        // of entries is rejected even when its size is the same.
        require(
            patterns.entryCount == entriesInEventOrder.size &&
                patterns.analyzedEntryIds.sorted() == currentEntryIds.sorted(),
        ) { "Patterns snapshot must match the current entry snapshot" }

        // Features come out in event order, with a cancellation check on items 0, 32, 64 and so
        // on.
        val features = entriesInEventOrder.mapIndexed { index, entry ->
            checkCancellation(index)
            featureExtractor.extract(entry)
        }
        cancellationCheck()
        val entryById = entriesInEventOrder.associateBy { it.id }
        // Excerpt building later reads this with getValue, so each requested evidence id must have
        // a feature.
        val featureById = features.associateBy { it.entryId }
        // The alias table is built from every feature before any text is sanitized, so the
        // numbering is the same for every label and excerpt in one request.
        val aliases = AliasSet.create(features)
        val currentSemantics = DeepScanFingerprint.selectCurrentSemantics(semantics, currentEntryIds.toHashSet())
        // If the selected records repeat an entry id, associateBy keeps the last one.
        val semanticById = currentSemantics.associateBy { it.entryId }
        // Themes are normalized, blanks dropped, duplicates removed and the list sorted, so
        // ["sea", "Red Door", "red door"] becomes ["red door", "sea"]; the sorting lets theme
        // pairs be stored under one key per unordered pair.
        val validThemesByEntry = currentSemantics.associate { record ->
            val content = requireNotNull(record.content)
            record.entryId to content.canonicalThemes
                .asSequence()
                .map(::normalizeKey)
                .filter(String::isNotBlank)
                .distinct()
                .sorted()
                .toList()
        }

        // The producers run in a fixed order and distinctBy later keeps the first draft for each
        // id, so pattern drafts come before repetition drafts, which come before semantic drafts.
        val drafts = mutableListOf<CandidateDraft>()
        addPatternDrafts(drafts, patterns.patterns, entryById, semanticById, aliases)
        addExactRepetitionDrafts(drafts, features, entryById, semanticById, aliases)
        addSemanticDrafts(drafts, features, validThemesByEntry, entryById, semanticById, aliases)
        cancellationCheck()

        // Drafts with no support are dropped, repeated ids keep their first draft, and ties on
        // score are broken by label and then id, so the same inputs always give the same ranking.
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

        // Caps at 12 candidates; the evidence ids are kept in insertion order across all
        // candidates.
        val selectedCandidates = ArrayList<DeepScanCandidate>(12)
        val requestedEvidenceIds = LinkedHashSet<String>()

        rankedCandidates.forEachIndexed { index, draft ->
            checkCancellation(index)
            if (selectedCandidates.size < 12) {
                // At most 4 excerpts per candidate and 24 distinct excerpts overall.
                val supportingEntryIds = ArrayList<String>(4)
                // Tries evidence from most to least significant, then newest, and keeps at most 4
                // ids per candidate.
                for (entryId in evidenceOrder(draft.supportingEntryIds, entryById)) {
                    if (supportingEntryIds.size < 4) {
                        // An id is new only if no earlier candidate has requested it and this
                        // candidate has not taken it yet.
                        val isNewEvidence = entryId !in requestedEvidenceIds && entryId !in supportingEntryIds
                        // Counts ids this candidate has already taken that are not yet in the
                        // shared set, because they are added to that set only after the loop.
                        val pendingNewEvidence = supportingEntryIds.count { it !in requestedEvidenceIds }
                        // Ids that are already requested can always be reused at no cost; a new id
                        // is taken only while the shared count plus pending new ids is under 24.
                        // With 22 requested and one new id pending, 23 lets one more new id in,
                        // after which only reused ids fit.
                        if (!isNewEvidence || requestedEvidenceIds.size + pendingNewEvidence < 24) {
                            supportingEntryIds += entryId
                        }
                    }
                }

                // A candidate that could not take any evidence is skipped and does not use one of
                // the 12 slots, so a lower-ranked draft citing evidence already requested can
                // still get in.
                if (supportingEntryIds.isNotEmpty()) {
                    // Added only here, after the candidate is accepted, so rejected candidates
                    // never count against the 24-excerpt limit.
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

        // Excerpts follow the same significance, recency and id order, with each entry appearing
        // once however many candidates cite it.
        val excerpts = evidenceOrder(requestedEvidenceIds, entryById).mapIndexed { index, entryId ->
            checkCancellation(index)
            val entry = entryById.getValue(entryId)
            val feature = featureById.getValue(entryId)
            // Text is sanitized before it is cut to 200 or 240 code points, because cutting first
            // could leave part of a name that no identity pattern matches; blank notes become
            // null, and person aliases (people plus witness) are sorted by alias number.
            DeepScanEvidenceExcerpt(
                entryId = entry.id,
                eventAtEpochMs = entry.eventAt.toEpochMilli(),
                sourceKey = entry.source.storageKey,
                triggerText = aliases.sanitize(entry.triggerEvent).codePointPrefix(200),
                matchingText = aliases.sanitize(entry.matchingEvent).codePointPrefix(200),
                context = entry.notes
                    ?.let(aliases::sanitize)
                    ?.codePointPrefix(240)
                    ?.takeIf { it.isNotBlank() },
                personAliases = (feature.people + listOfNotNull(feature.witnessIdentity))
                    .mapNotNull { identity -> aliases.people[identity.normalizedKey] }
                    .distinct()
                    .sortedBy(::aliasNumber),
                locationAlias = feature.location?.normalizedKey?.let(aliases.locations::get),
            )
        }

        // The 15-entry check guarantees the list is not empty, so minOf and maxOf cannot throw
        // here.
        return DeepScanRequest(
            entryCount = entriesInEventOrder.size,
            analysisStart = entriesInEventOrder.minOf { it.eventAt },
            analysisEnd = entriesInEventOrder.maxOf { it.eventAt },
            candidates = selectedCandidates,
            evidence = excerpts,
        )
    }

    // Builds candidate drafts from analysis patterns and from repeated text features.
    private suspend fun addPatternDrafts(
        drafts: MutableList<CandidateDraft>,
        patterns: List<Pattern>,
        entryById: Map<String, SynchronicityEntry>,
        semanticsById: Map<String, SemanticAnalysisRecord>,
        aliases: AliasSet
    ) {
        // Sorting by id gives a fixed draft order no matter how the snapshot lists its patterns.
        patterns.sortedBy { it.id }.forEachIndexed { index, pattern ->
            checkCancellation(index)
            val kind = pattern.kind.toDeepScanKind()
            // Only entries that are part of the current scan are kept.
            val entryIds = pattern.supportingEntryIds
                .filter { entryById.containsKey(it) }
                .distinct()
                .sorted()
            // A pattern whose supporting entries are all outside the current scan produces no
            // draft.
            if (entryIds.isNotEmpty()) {
                // The stable key combines kind, id and key, and pattern.metrics is passed so its
                // counts, lift and dates take precedence over values derived in candidateDraft.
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
        // Maps each prefixed unigram or bigram key to the ids of the entries that contain it; an
        // entry listing the same feature twice appears twice here until distinct runs later.
        val groups = LinkedHashMap<String, MutableList<String>>()
        // putIfAbsent keeps the display name from the earliest entry in event order.
        val labels = LinkedHashMap<String, String>()
        features.forEachIndexed { index, entry ->
            checkCancellation(index)
            entry.combinedText.unigrams.forEach { feature ->
                val key = "unigram:" + feature.normalizedKey
                groups.getOrPut(key) { ArrayList() }.add(entry.entryId)
                labels.putIfAbsent(key, feature.displayName)
            }
            entry.combinedText.bigrams.forEach { feature ->
                val key = "bigram:" + feature.normalizedKey
                groups.getOrPut(key) { ArrayList() }.add(entry.entryId)
                labels.putIfAbsent(key, feature.displayName)
            }
        }
        // Sorting the keys makes the draft order independent of feature discovery order.
        groups.toSortedMap().entries.forEachIndexed { index, (key, entryIds) ->
            checkCancellation(index)
            val distinctEntryIds = entryIds.distinct().sorted()
            // Features found in fewer entries than the association minimum produce no draft.
            if (distinctEntryIds.size < PatternsAnalysisPolicy.Production.associationMinimumOccurrences) {
                return@forEachIndexed
            }
            // Share of all analyzed entries that contain the feature.
            val coverage = distinctEntryIds.size.toDouble() / features.size
            // Length is measured on the prefixed key, so "bigram:red door" has 15 code points and
            // scores 0.375, and keys of 40 or more code points score 1.0.
            val lengthScore = (key.codePointCount(0, key.length) / 40.0).coerceIn(0.0, 1.0)
            // Bigrams weigh more than single words.
            val kindWeight = if (key.startsWith("bigram:")) 1.0 else 0.55
            // With 5 of 20 entries and "bigram:red door" the score is 0.55 × 0.25 + 0.25 × 0.375 +
            // 0.2 × 1.0 = 0.43125; the prefixed key is also the stable id key.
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

    /**
     * Groups the analysed entries by theme, source, person and location, then adds
     * recurrence drafts for frequent themes and association drafts for co-occurring pairs.
     */
    private suspend fun addSemanticDrafts(
        drafts: MutableList<CandidateDraft>,
        features: List<AnalysisEntry>,
        themesByEntry: Map<String, List<String>>,
        entryById: Map<String, SynchronicityEntry>,
        semanticsById: Map<String, SemanticAnalysisRecord>,
        aliases: AliasSet
    ) {
        // The same minimum applies to theme recurrence and to every association type.
        val minimumSupport = PatternsAnalysisPolicy.Production.associationMinimumOccurrences
        // These group maps hold, for each theme, source, person key or location key, the set of
        // entries that have it.
        val themeGroups = LinkedHashMap<String, MutableSet<String>>()
        val sourceGroups = LinkedHashMap<String, MutableSet<String>>()
        val personGroups = LinkedHashMap<String, MutableSet<String>>()
        val locationGroups = LinkedHashMap<String, MutableSet<String>>()
        // These support maps hold, for each pair, the set of entries that have both parts.
        val themePairSupport = LinkedHashMap<AssociationKey, MutableSet<String>>()
        val sourceThemeSupport = LinkedHashMap<AssociationKey, MutableSet<String>>()
        val personThemeSupport = LinkedHashMap<AssociationKey, MutableSet<String>>()
        val locationThemeSupport = LinkedHashMap<AssociationKey, MutableSet<String>>()

        features.forEachIndexed { index, entry ->
            checkCancellation(index)
            val entryId = entry.entryId
            // Entries without semantic content have no themes, so they add to the source, person
            // and location groups but to no theme or pair support.
            val themes = themesByEntry[entryId].orEmpty()
            val source = entry.sourceEntry.source.storageKey
            // Every entry adds its source here, so source group sizes count all entries and not
            // only those with themes.
            sourceGroups.getOrPut(source) { linkedSetOf() }.add(entryId)
            entry.people.forEachIndexed { personIndex, person ->
                checkCancellation(personIndex)
                personGroups.getOrPut(person.normalizedKey) { linkedSetOf() }.add(entryId)
            }
            entry.location?.let { location ->
                locationGroups.getOrPut(location.normalizedKey) { linkedSetOf() }.add(entryId)
            }
            themes.forEachIndexed { themeIndex, theme ->
                checkCancellation(themeIndex)
                themeGroups.getOrPut(theme) { linkedSetOf() }.add(entryId)
                sourceThemeSupport.addSupport(AssociationKey(source, theme), entryId)
                entry.people.forEachIndexed { personIndex, person ->
                    checkCancellation(personIndex)
                    personThemeSupport.addSupport(
                        AssociationKey(person.normalizedKey, theme),
                        entryId
                    )
                }
                entry.location?.let { location ->
                    locationThemeSupport.addSupport(
                        AssociationKey(location.normalizedKey, theme),
                        entryId
                    )
                }
                // Pairs each theme with every theme listed after it in the same entry.
                for (right in themeIndex + 1 until themes.size) {
                    checkCancellation(right - themeIndex - 1)
                    // Themes are sorted, so the first part of every pair key sorts before the
                    // second and each unordered pair gets exactly one key.
                    themePairSupport.addSupport(AssociationKey(theme, themes[right]), entryId)
                }
            }
        }

        // Score is the share of all entries with the theme, so 6 of 20 gives 0.3.
        themeGroups.toSortedMap().entries.forEachIndexed { index, (theme, support) ->
            checkCancellation(index)
            if (support.size >= minimumSupport) {
                drafts += candidateDraft(
                    DeepScanCandidateKind.THEME_RECURRENCE,
                    "theme:$theme",
                    aliases.sanitize(theme),
                    support.size.toDouble() / features.size.toDouble(),
                    support.sorted(),
                    entryById,
                    semanticsById
                )
            }
        }
        // Both parts of a theme pair are themes, so theme group sizes serve as both marginal
        // counts.
        addObservedAssociations(
            drafts,
            DeepScanCandidateKind.THEME_RELATIONSHIP,
            "themes",
            themePairSupport,
            themeGroups,
            themeGroups,
            { key ->
                "${aliases.sanitize(key.first)} + ${aliases.sanitize(key.second)}"
            },
            features.size,
            minimumSupport,
            entryById,
            semanticsById
        )
        // Source storage keys appear in the label as they are; only the theme part is sanitized.
        addObservedAssociations(
            drafts,
            DeepScanCandidateKind.SOURCE_THEME,
            "source",
            sourceThemeSupport,
            sourceGroups,
            themeGroups,
            { key -> "${key.first} + ${aliases.sanitize(key.second)}" },
            features.size,
            minimumSupport,
            entryById,
            semanticsById
        )
        // Every person key here came from entry.people, which AliasSet.create also numbered, so
        // getValue finds an alias.
        addObservedAssociations(
            drafts,
            DeepScanCandidateKind.PERSON_THEME,
            "person",
            personThemeSupport,
            personGroups,
            themeGroups,
            { key ->
                "${aliases.people.getValue(key.first)} + ${aliases.sanitize(key.second)}"
            },
            features.size,
            minimumSupport,
            entryById,
            semanticsById
        )
        // Location keys come from the same features that AliasSet.create numbered as locations, so
        // getValue finds an alias.
        addObservedAssociations(
            drafts,
            DeepScanCandidateKind.LOCATION_THEME,
            "location",
            locationThemeSupport,
            locationGroups,
            themeGroups,
            { key ->
                "${aliases.locations.getValue(key.first)} + ${aliases.sanitize(key.second)}"
            },
            features.size,
            minimumSupport,
            entryById,
            semanticsById
        )
    }

    // Each pair's parts were added to the two group maps in the same loop as the pair, so the
    // getValue lookups below always find them.
    private suspend fun addObservedAssociations(
        output: MutableList<CandidateDraft>,
        kind: DeepScanCandidateKind,
        scope: String,
        observedByPair: Map<AssociationKey, Set<String>>,
        firstEntries: Map<String, Set<String>>,
        secondEntries: Map<String, Set<String>>,
        label: (AssociationKey) -> String,
        total: Int,
        minimumSupport: Int,
        entriesById: Map<String, SynchronicityEntry>,
        semanticById: Map<String, SemanticAnalysisRecord>,
        ) {
        // Sorting by both parts makes the draft order independent of the order in which pairs were
        // first seen.
        observedByPair.entries
            .sortedWith(
                compareBy<Map.Entry<AssociationKey, Set<String>>> { it.key.first }
                    .thenBy { it.key.second },
            )
            .forEachIndexed { index, (key, supportIds) ->
                checkCancellation(index)
                // The stable key is prefixed with the scope, so a source and a theme with the same
                // text do not share an id with a theme pair.
                addAssociationDraft(
                    output = output,
                    kind = kind,
                    stableKey = "$scope:${key.first}:${key.second}",
                    label = label(key),
                    supportingIds = supportIds,
                    firstIds = firstEntries.getValue(key.first),
                    secondIds = secondEntries.getValue(key.second),
                    total = total,
                    minimumSupport = minimumSupport,
                    entriesById = entriesById,
                    semanticById = semanticById,
                )
            }
    }

    private fun addAssociationDraft(
        output: MutableList<CandidateDraft>,
        kind: DeepScanCandidateKind,
        stableKey: String,
        label: String,
        supportingIds: Set<String>,
        firstIds: Set<String>,
        secondIds: Set<String>,
        total: Int,
        minimumSupport: Int,
        entriesById: Map<String, SynchronicityEntry>,
        semanticById: Map<String, SemanticAnalysisRecord>,
        ) {
        // Pairs seen in fewer entries than the minimum are dropped.
        val support = supportingIds.sorted()
        if (support.size < minimumSupport) return
        // Count expected if the two parts occurred independently; the supporting ids also belong
        // to both groups, so non-empty support makes this positive. With 20 entries, a theme in 8
        // and another in 5, expected is 2.0.
        val expected = firstIds.size.toDouble() * secondIds.size / total.toDouble()
        // Observed over expected; 4 shared entries against 2.0 expected gives lift 2.0.
        val lift = support.size / expected
        // Lift 1 or less maps to 0 and lift 4 or more maps to 1; lift 2.0 gives about 0.333.
        val effectSize = ((lift - 1.0) / 3.0).coerceIn(0.0, 1.0)
        // Continuing the example: 4 / 20 × 0.55 = 0.11 plus 0.333 × 0.45 = 0.15 gives about 0.26.
        val semanticScore = (support.size.toDouble() / total * 0.55 + effectSize * 0.45).coerceIn(0.0, 1.0)
        output += candidateDraft(
            kind = kind,
            stableKey = stableKey,
            label = label,
            patternOrDerivedScore = semanticScore,
            supportingEntryIds = support,
            entriesById = entriesById,
            semanticById = semanticById,
            expectedCount = expected,
            lift = lift,
            effectSize = effectSize,
        )
    }

    // Builds one draft, using the pattern metrics when present and otherwise the derived counts
    // passed in or computed from the supporting entries.
    private fun candidateDraft(
        kind: DeepScanCandidateKind,
        stableKey: String,
        label: String,
        patternOrDerivedScore: Double,
        supportingEntryIds: List<String>,
        entriesById: Map<String, SynchronicityEntry>,
        semanticById: Map<String, SemanticAnalysisRecord>,
        patternMetrics: PatternMetrics? = null,
        expectedCount: Double? = null,
        lift: Double? = null,
        effectSize: Double? = null,
        ): CandidateDraft {
        // Supporting ids are deduplicated and sorted, so the draft does not depend on how the
        // caller ordered them.
        val support = supportingEntryIds.distinct().sorted()
        // Raised to at least the support size, so a pattern sample smaller than its own support
        // still gives a sensible denominator.
        val total = max(patternMetrics?.sampleSize ?: entriesById.size, support.size)
        val observed = patternMetrics?.observedCount ?: support.size
        // Support share is always taken over all current entries, even when pattern metrics supply
        // a different sample size.
        val support01 = support.size.toDouble() / entriesById.size.toDouble()
        val resolvedEffect = patternMetrics?.effectSize ?: effectSize
        // A missing effect size adds nothing to the rank rather than failing.
        val effect01 = resolvedEffect?.coerceIn(0.0, 1.0) ?: 0.0
        val supportingEntries = support.map { entriesById.getValue(it) }
        // The average significance is mapped so that 1 gives 0 and 5 gives 1; an average of 3
        // gives 0.5.
        val significanceStrength = ((supportingEntries.map { it.significance }.average() - 1.0) / 4.0)
            .coerceIn(0.0, 1.0)
        // Weighted blend of the producer's score, support share, effect and significance; for the
        // repetition example, 0.43125 × 0.5 + 0.25 × 0.2 + 0 + 0.5 × 0.15 = 0.340625, which
        // becomes connection strength 34.
        val rankScore = (
            patternOrDerivedScore.coerceIn(0.0, 1.0) * 0.50 +
                support01.coerceIn(0.0, 1.0) * 0.20 +
                effect01 * 0.15 +
                significanceStrength * 0.15
            ).coerceIn(0.0, 1.0)
        val eventTimes = supportingEntries.map { it.eventAt }
        // Pattern dates win; otherwise the earliest and latest supporting event times are used.
        val first = patternMetrics?.firstOccurrence ?: eventTimes.minOrNull()
        val last = patternMetrics?.lastOccurrence ?: eventTimes.maxOrNull()
        // Derived spans count whole days, because Duration.toDays drops any partial day.
        val span = patternMetrics?.recurrenceSpanDays ?: first?.let { Duration.between(it, requireNotNull(last)).toDays() }
        // The most unexpected semantic metric among the supporting entries wins.
        val metric = support.mapNotNull { semanticById[it] }
            .mapNotNull { it.metric }
            .maxByOrNull { it.expectedness.ordinal }
        val lift1 = patternMetrics?.lift ?: lift
        // A semantic metric on any supporting entry overrides the expectedness derived from lift
        // and effect.
        val expectedness = metric?.expectedness ?: expectednessFor(lift1, resolvedEffect)
        // Expected count and lift also prefer the pattern metrics, and percentage is observed over
        // the adjusted sample size.
        val metrics = DeepScanLocalMetrics(
            observedCount = observed,
            supportingEntryCount = support.size,
            sampleSize = total,
            percentage = observed.toDouble() / total.toDouble() * 100.0,
            expectedCount = patternMetrics?.expectedCount ?: expectedCount,
            lift = patternMetrics?.lift ?: lift,
            effectSize = resolvedEffect,
            connectionStrength = (rankScore * 100.0).roundToInt().coerceIn(0, 100),
            expectedness = expectedness,
            firstOccurrenceEpochMs = first?.toEpochMilli(),
            lastOccurrenceEpochMs = last?.toEpochMilli(),
            recurrenceSpanDays = span,
            )
        // A label that is blank after trimming falls back to the lowercase kind name, and every
        // label is cut to 160 code points.
        return CandidateDraft(
            id = stableCandidateId(kind, stableKey),
            kind = kind,
            label = label.trim().ifEmpty { kind.name.lowercase() }.codePointPrefix(160),
            localScore = rankScore,
            metrics = metrics,
            supportingEntryIds = support,
        )
    }

    // Checks for cancellation once every CANCELLATION_CHECK_INTERVAL items.
    private suspend fun checkCancellation(index: Int) {
        // Checks on indexes 0, 32, 64 and so on, so the first item of every loop always checks.
        if (index % CANCELLATION_CHECK_INTERVAL == 0) {
            cancellationCheck()
        }
    }

    // Nested types that build alias sets for identities, plus the small value types
    // for association keys, candidate drafts and identity matches and replacements.
    internal data class CandidateDraft(
        val id: String,
        val kind: DeepScanCandidateKind,
        val label: String,
        val localScore: Double,
        val metrics: DeepScanLocalMetrics,
        val supportingEntryIds: List<String>
    )

    // The meaning of the parts depends on the scope: theme and theme, source and theme, person key
    // and theme, or location key and theme.
    internal data class AssociationKey(val first: String, val second: String)

    // One identity literal compiled to a pattern, together with the alias that replaces it.
    internal data class IdentityReplacement(
        val pattern: Regex,
        val alias: String
    )

    // Pairs a found match with its replacement so sanitize can pick the earliest match.
    internal data class IdentityMatch(
        val replacement: IdentityReplacement,
        val match: MatchResult
    )

    // Holds person and location aliases keyed by normalized identity key, plus the replacement
    // patterns sanitize uses.
    private data class AliasSet(
        val people: Map<String, String>,
        val locations: Map<String, String>,
        val replacements: List<IdentityReplacement>
    ) {
        // Replaces every identity mention in value with its alias.
        fun sanitize(value: String): String {
            // With no identities or empty text there is nothing to replace.
            if (replacements.isEmpty() || value.isEmpty()) return value
            val result = StringBuilder(value.length)
            var offset = 0

            // Each pass searches every pattern from the current offset, replaces the chosen match
            // and moves past it, so alias text already written is never searched again.
            while (offset < value.length) {
                // Earliest start wins, then the longest span, then alias text; for "met Ann Lee at
                // Lee Park" with patterns for "Ann Lee", "Lee" and "Lee Park", "Ann Lee" wins
                // first, then "Lee Park" beats "Lee" at the same position.
                val nextMatch = replacements
                    .asSequence()
                    .mapNotNull { replacement ->
                        replacement.pattern.find(value, startIndex = offset)
                            ?.let { match -> IdentityMatch(replacement = replacement, match = match) }
                    }
                    .minWithOrNull(
                        compareBy<IdentityMatch> { it.match.range.first }
                            .thenByDescending { it.match.range.last - it.match.range.first }
                            .thenBy { it.replacement.alias }
                    )
                    ?: break

                result.append(value, offset, nextMatch.match.range.first)
                result.append(nextMatch.replacement.alias)
                // range.last is inclusive, so scanning resumes right after the match.
                offset = nextMatch.match.range.last + 1
            }

            // Appends whatever follows the last match, or the whole rest of the text when no
            // pattern matched.
            result.append(value, offset, value.length)
            return result.toString()
        }

        companion object {
            /**
             * Fixes which identity claims a shared literal first when aliases are assigned below.
             */
            private val identityOrder: Comparator<IdentityFeature> =
                compareBy<IdentityFeature> { feature -> feature.normalizedKey }
                    .thenBy { feature -> feature.displayName }

            /**
             * Alias numbers depend only on the sorted normalized keys, not on entry order, so the
             * same identities always get the same aliases.
             */
            fun create(features: List<AnalysisEntry>): AliasSet {
                // Witness identities share the person numbering, so keys ["ann", "bo"] become
                // "Person 1" and "Person 2".
                val people = features
                    .asSequence()
                    .flatMap { feature -> feature.people.asSequence() + listOfNotNull(feature.witnessIdentity) }
                    .distinctBy { feature -> feature.normalizedKey }
                    .sortedBy { feature -> feature.normalizedKey }
                    .mapIndexed { index, feature -> feature.normalizedKey to "Person ${index + 1}" }
                    .toMap()
                val locations = features
                    .mapNotNull { feature -> feature.location }
                    .distinctBy { feature -> feature.normalizedKey }
                    .sortedBy { feature -> feature.normalizedKey }
                    .mapIndexed { index, feature -> feature.normalizedKey to "Location ${index + 1}" }
                    .toMap()

                // Maps each spelling, both display name and normalized key, to one alias so
                // mentions in either form are replaced.
                val aliasesByLiteral = linkedMapOf<String, String>()
                features
                    .asSequence()
                    .flatMap { feature -> feature.people.asSequence() + listOfNotNull(feature.witnessIdentity) }
                    .sortedWith(identityOrder)
                    .forEach { feature ->
                        val alias = people.getValue(feature.normalizedKey)
                        // putIfAbsent keeps the first claim in identityOrder when two identities
                        // share a spelling, and people are added before locations, so a spelling
                        // shared with a location resolves to the person alias.
                        aliasesByLiteral.putIfAbsent(feature.displayName, alias)
                        aliasesByLiteral.putIfAbsent(feature.normalizedKey, alias)
                    }

                features
                    .asSequence()
                    .mapNotNull { feature -> feature.location }
                    .sortedWith(identityOrder)
                    .forEach { feature ->
                        val alias = people[feature.normalizedKey] ?: locations.getValue(feature.normalizedKey)
                        aliasesByLiteral.putIfAbsent(feature.displayName, alias)
                        aliasesByLiteral.putIfAbsent(feature.normalizedKey, alias)
                    }

                // Longer literals come first, then alphabetical order, giving a fixed pattern
                // order; sanitize still chooses by match position and span, so this order only
                // settles exact ties.
                val replacements = aliasesByLiteral.entries
                    .sortedWith(
                        compareByDescending<Map.Entry<String, String>> { entry -> entry.key.length }
                            .thenBy { entry -> entry.key }
                    )
                    .map { entry ->
                        IdentityReplacement(
                            pattern = identityRegex(entry.key),
                            alias = entry.value
                        )
                    }

                return AliasSet(people = people, locations = locations, replacements = replacements)
            }

            private fun identityRegex(literal: String): Regex {
                // Splitting on separator runs lets "Ann  Lee" match "ann lee" or "Ann" and "Lee"
                // split across a line break.
                val parts = literal.trim().split(Regex("[\\p{Z}\\s]+"))
                val separator = "[\\p{Z}\\s]+"
                val pattern = parts.joinToString(separator) { part -> Regex.escape(part) }
                // The lookarounds forbid a letter or digit right before or after the match, so
                // "Ann" is not replaced inside "Annabel"; matching ignores case.
                return Regex(
                    pattern = "(?<![\\p{L}\\p{N}])$pattern(?![\\p{L}\\p{N}])",
                    options = setOf(RegexOption.IGNORE_CASE)
                )
            }
        }
    }

    private companion object {
        /**
         * Used by checkCancellation to call the cancellation hook once every 32 items.
         */
        const val CANCELLATION_CHECK_INTERVAL = 32
    }
}
