/*
 * Turns a list of analysis entries into ranked pattern candidates, one analyzer per feature kind
 * (categories, witness, tags, people, location, text terms, themes, numbers, significance). Every
 * public path first runs prepare, which rejects duplicate entry IDs and out-of-range significance
 * and sorts entries by event time and then ID. Each analyzer then groups entries by a normalized
 * key with aggregate, orders the groups by size, and turns each group into a PatternCandidate with
 * metrics and an evidence-stage ceiling. The caller-supplied cancellationCheck is called between
 * stages and on every 64th item inside loops.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.isRatedSignificance
import com.meldelia.app.core.model.ownedImmutableList
import java.time.Duration

/**
 * Stateless apart from its constructor arguments, so one instance can be reused across calls.
 * significanceGroupMinimumSize defaults to the policy's association minimum, and cancellationCheck
 * defaults to a no-op; it returns Unit, so any abort has to happen inside it, for example by
 * throwing.
 */
class DescriptiveAnalyzers(
    private val policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production,
    private val significanceGroupMinimumSize: Int = policy.associationMinimumOccurrences,
    private val cancellationCheck: () -> Unit = {},
) {

    init {
        // A positive minimum also means every eligible significance group leaves at least one
        // rated entry outside it, so the complement average below never divides by zero.
        require(significanceGroupMinimumSize > 0) { "Significance group minimum size must be positive" }
    }

    // Prepares once and shares the sorted list across all twelve analyzers. The result is their
    // outputs joined in this fixed order, and each analyzer ranks its own candidates starting from
    // 1.
    fun analyze(entries: List<AnalysisEntry>): List<PatternCandidate> {
        val prepared = prepare(entries)
        val candidates = buildList {
            cancellationCheck(); addAll(triggerCategoryCandidatesPrepared(prepared))
            cancellationCheck(); addAll(matchingCategoryCandidatesPrepared(prepared))
            cancellationCheck(); addAll(witnessCandidatesPrepared(prepared))
            cancellationCheck(); addAll(tagCandidatesPrepared(prepared))
            cancellationCheck(); addAll(peopleCandidatesPrepared(prepared))
            cancellationCheck(); addAll(locationCandidatesPrepared(prepared))
            cancellationCheck(); addAll(keywordCandidatesPrepared(prepared))
            cancellationCheck(); addAll(bigramCandidatesPrepared(prepared))
            cancellationCheck(); addAll(themeCandidatesPrepared(prepared))
            cancellationCheck(); addAll(numberCandidatesPrepared(prepared))
            cancellationCheck(); addAll(significanceBucketCandidatesPrepared(prepared))
            cancellationCheck(); addAll(significanceGroupMeanCandidatesPrepared(prepared))
            cancellationCheck()
        }
        return immutableCandidates(candidates)
    }

    // Each single-kind entry point runs prepare again, so the validation and sorting are repeated
    // on every call.
    fun triggerCategoryCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        triggerCategoryCandidatesPrepared(prepare(entries))

    fun matchingCategoryCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        matchingCategoryCandidatesPrepared(prepare(entries))

    fun witnessCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        witnessCandidatesPrepared(prepare(entries))

    fun tagCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        tagCandidatesPrepared(prepare(entries))

    fun peopleCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        peopleCandidatesPrepared(prepare(entries))

    fun locationCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        locationCandidatesPrepared(prepare(entries))

    fun keywordCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        keywordCandidatesPrepared(prepare(entries))

    fun bigramCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        bigramCandidatesPrepared(prepare(entries))

    fun themeCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        themeCandidatesPrepared(prepare(entries))

    fun numberCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        numberCandidatesPrepared(prepare(entries))

    fun significanceBucketCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        significanceBucketCandidatesPrepared(prepare(entries))

    fun significanceGroupMeanCandidates(entries: List<AnalysisEntry>): List<PatternCandidate> =
        significanceGroupMeanCandidatesPrepared(prepare(entries))

    // Every entry gives exactly one trigger category, so each group's count is the number of
    // entries in that category.
    private fun triggerCategoryCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "frequency:trigger_category",
        kind = PatternKind.Frequency,
        section = PatternSection.EventRelationships,
    ) { listOf(it.triggerCategory.toValue()) }

    private fun matchingCategoryCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "frequency:matching_category",
        kind = PatternKind.Frequency,
        section = PatternSection.EventRelationships,
    ) { listOf(it.matchingCategory.toValue()) }

    // Entries with no witness give no value; they still count in sampleSize but join no group.
    private fun witnessCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "frequency:witness",
        kind = PatternKind.Frequency,
        section = PatternSection.EventRelationships,
    ) { buildList { it.witnessIdentity?.let { witness -> add(witness.toValue()) } } }

    // A tag repeated within one entry is collapsed by aggregate, so the count is the number of
    // entries carrying the tag, not the number of times it appears.
    private fun tagCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "frequency:tag",
        kind = PatternKind.Frequency,
        section = PatternSection.RecurringThemes,
    ) { entry -> entry.tags.mapIndexed { index, tag -> checkCancellation(index); tag.toValue() } }

    private fun peopleCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "frequency:person",
        kind = PatternKind.Frequency,
        section = PatternSection.RecurringThemes,
    ) { entry -> entry.people.mapIndexed { index, person -> checkCancellation(index); person.toValue() } }

    private fun locationCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "frequency:location",
        kind = PatternKind.Frequency,
        section = PatternSection.RecurringThemes,
    ) { buildList { it.location?.let { location -> add(location.toValue()) } } }

    // literalRecurrence is the only way stageCeiling can return Supported; the four text-derived
    // analyzers set it and the rest do not.
    private fun keywordCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "recurrence:keyword",
        kind = PatternKind.Recurrence,
        section = PatternSection.RecurringThemes,
        literalRecurrence = true,
    ) { entry -> entry.combinedText.unigrams.mapIndexed { index, keyword -> checkCancellation(index); keyword.toValue() } }

    private fun bigramCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "recurrence:bigram",
        kind = PatternKind.Recurrence,
        section = PatternSection.RecurringThemes,
        literalRecurrence = true,
    ) { entry -> entry.combinedText.bigrams.mapIndexed { index, bigram -> checkCancellation(index); bigram.toValue() } }

    private fun themeCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "theme",
        kind = PatternKind.Theme,
        section = PatternSection.RecurringThemes,
        literalRecurrence = true,
    ) { entry -> entry.combinedText.themes.mapIndexed { index, theme -> checkCancellation(index); theme.toValue() } }

    private fun numberCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> = frequencyCandidates(
        entries = entries,
        canonicalPrefix = "number",
        kind = PatternKind.Number,
        section = PatternSection.Numbers,
        literalRecurrence = true,
    ) { entry -> entry.combinedText.numbers.mapIndexed { index, value -> checkCancellation(index); value.toValue() } }

    // Only rated entries are counted here, so sampleSize is the rated count and entries with
    // significance 0 are excluded. The significance value's string serves as both key and label.
    private fun significanceBucketCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> {
        return frequencyCandidates(
            entries = entries.filter { it.sourceEntry.significance.isRatedSignificance() },
            canonicalPrefix = "significance:bucket",
            kind = PatternKind.Significance,
            section = PatternSection.Significance,
        ) {
            val significance = it.sourceEntry.significance
            listOf(CandidateValue(significance.toString(), significance.toString()))
        }
    }

    private fun significanceGroupMeanCandidatesPrepared(entries: List<AnalysisEntry>): List<PatternCandidate> {
        // Filtering keeps the prepared order, so each group's entries stay chronological for
        // buildCandidate.
        val rated = entries.filter { it.sourceEntry.significance.isRatedSignificance() }
        if (rated.isEmpty()) return emptyList()
        val aggregates = aggregate(rated) { significanceGroups(it) }
        // The rated total is computed once so that each group's complement total can be found by
        // subtraction instead of a second pass.
        val globalSignificanceTotal = rated.mapIndexed { index, entry ->
            checkCancellation(index)
            entry.sourceEntry.significance.toDouble()
        }.sum()
        // Both the group and the rest of the rated entries must reach the minimum. For example,
        // with a minimum of 3 and 10 rated entries, a group of 8 fails because its complement has
        // only 2.
        val eligible = aggregates.values.filterIndexed { index, aggregate ->
            checkCancellation(index)
            aggregate.entries.size >= significanceGroupMinimumSize &&
                rated.size - aggregate.entries.size >= significanceGroupMinimumSize
        }
        val candidates = eligible
            .sortedWith(compareByDescending<CandidateAggregate> { it.entries.size }.thenBy { it.normalizedKey })
            .mapIndexed { index, aggregate ->
                checkCancellation(index)
                // Worked example: 10 rated entries totalling 32, and a group of 4 totalling 16,
                // gives an average of 16/4 = 4.0 and a complement average of (32 - 16)/6 ≈ 2.67.
                // sampleSize is the full rated count, not the group size.
                val groupTotal = aggregate.significanceTotal
                val complementEntryCount = rated.size - aggregate.entries.size
                buildCandidate(
                    aggregate = aggregate,
                    canonicalPrefix = "significance:mean",
                    kind = PatternKind.Significance,
                    section = PatternSection.Significance,
                    rank = index + 1,
                    sampleSize = rated.size,
                    averageSignificance = groupTotal / aggregate.entries.size,
                    complementAverageSignificance = (globalSignificanceTotal - groupTotal) / complementEntryCount,
                )
            }
        return immutableCandidates(candidates)
    }

    // One entry joins several groups across different dimensions. The prefixes keep the keys
    // apart, so hour 3 and ISO weekday 3 become separate groups.
    private fun significanceGroups(entry: AnalysisEntry): List<CandidateValue> = buildList {
        add(CandidateValue("trigger_category:${entry.triggerCategory.normalizedKey}", entry.triggerCategory.displayName))
        add(CandidateValue("matching_category:${entry.matchingCategory.normalizedKey}", entry.matchingCategory.displayName))
        entry.combinedText.themes.forEachIndexed { index, theme ->
            checkCancellation(index)
            add(CandidateValue("theme:${theme.stableKey}", theme.displayName))
        }
        add(CandidateValue("hour:${entry.hour}", "Hour ${entry.hour}"))
        add(CandidateValue("time_of_day:${entry.timeOfDayBucket.name.lowercase()}", entry.timeOfDayBucket.name))
        add(CandidateValue("iso_weekday:${entry.isoWeekday}", "ISO weekday ${entry.isoWeekday}"))
        add(CandidateValue("day_type:${if (entry.isWeekend) "weekend" else "weekday"}", if (entry.isWeekend) "Weekend" else "Weekday"))
        // The label lowercases the enum name and then capitalizes its first character, so a name
        // such as MARCH shows as March.
        add(CandidateValue("month:${entry.month.name.lowercase()}", entry.month.name.lowercase().replaceFirstChar { c -> c.titlecase() }))
    }

    private fun frequencyCandidates(
        entries: List<AnalysisEntry>,
        canonicalPrefix: String,
        kind: PatternKind,
        section: PatternSection,
        literalRecurrence: Boolean = false,
        values: (AnalysisEntry) -> List<CandidateValue>,
    ): List<PatternCandidate> {
        // Empty input returns early, so buildCandidate never sees a sampleSize of zero from this
        // path.
        if (entries.isEmpty()) return emptyList()
        // Larger groups rank first, and ties fall back to ascending normalizedKey, so the ranks
        // stay the same from run to run for the same input.
        val aggregates = aggregate(entries, values).values.sortedWith(
            compareByDescending<CandidateAggregate> { it.entries.size }.thenBy { it.normalizedKey },
        )
        cancellationCheck()
        val candidates = aggregates.mapIndexed { index, aggregate ->
            checkCancellation(index)
            buildCandidate(
                aggregate = aggregate,
                canonicalPrefix = canonicalPrefix,
                kind = kind,
                section = section,
                rank = index + 1,
                sampleSize = entries.size,
                literalRecurrence = literalRecurrence,
            )
        }
        return immutableCandidates(candidates)
    }

    // Returns one mutable aggregate per normalized key. Within each entry, values are
    // de-duplicated by key, keeping the first label seen, so an entry is added to a group at most
    // once. A group's label is taken from the entry that created it.
    private fun aggregate(
        entries: List<AnalysisEntry>,
        values: (AnalysisEntry) -> List<CandidateValue>,
    ): LinkedHashMap<String, CandidateAggregate> {
        val aggregates = linkedMapOf<String, CandidateAggregate>()
        entries.forEachIndexed { entryIndex, entry ->
            checkCancellation(entryIndex)
            val uniqueValues = linkedMapOf<String, CandidateValue>()
            values(entry).forEachIndexed { valueIndex, value ->
                checkCancellation(valueIndex)
                uniqueValues.putIfAbsent(value.normalizedKey, value)
            }
            uniqueValues.values.forEachIndexed { valueIndex, value ->
                checkCancellation(valueIndex)
                // Because entries arrive in prepared order, each aggregate's entry list ends up
                // chronological, and the first entry that holds a key sets its display label.
                val aggregate = aggregates.getOrPut(value.normalizedKey) {
                    CandidateAggregate(value.normalizedKey, value.displayLabel)
                }
                aggregate.entries += entry
                // The integer significance is added as a Double. Unrated entries add 0, which only
                // the significance-mean path reads, and that path has already filtered them out.
                aggregate.significanceTotal += entry.sourceEntry.significance
            }
        }
        return aggregates
    }

    // Expects a non-empty aggregate whose entries are in event-time order; aggregate only creates
    // a group when it is about to add an entry.
    private fun buildCandidate(
        aggregate: CandidateAggregate,
        canonicalPrefix: String,
        kind: PatternKind,
        section: PatternSection,
        rank: Int,
        sampleSize: Int,
        averageSignificance: Double? = null,
        complementAverageSignificance: Double? = null,
        literalRecurrence: Boolean = false,
    ): PatternCandidate {
        val firstOccurrence = aggregate.entries.first().sourceEntry.eventAt
        // first() and last() are the earliest and latest occurrences only because prepare sorted
        // by eventAt. The span uses whole days with truncation, so 47 hours counts as 1 day.
        val lastOccurrence = aggregate.entries.last().sourceEntry.eventAt
        val occurrenceCount = aggregate.entries.size
        return PatternCandidate(
            canonicalKey = "$canonicalPrefix:${aggregate.normalizedKey}",
            displayLabel = aggregate.displayLabel,
            kind = kind,
            section = section,
            supportingEntryIds = aggregate.entries.mapIndexed { index, entry -> checkCancellation(index); entry.entryId },
            metrics = PatternMetrics(
                observedCount = occurrenceCount,
                rank = rank,
                sampleSize = sampleSize,
                firstOccurrence = firstOccurrence,
                lastOccurrence = lastOccurrence,
                recurrenceSpanDays = Duration.between(firstOccurrence, lastOccurrence).toDays(),
                averageSignificance = averageSignificance,
            ),
            stageCeiling = stageCeiling(occurrenceCount, sampleSize, literalRecurrence),
            complementAverageSignificance = complementAverageSignificance,
        )
    }

    // Checks run in order. A single occurrence, too few occurrences for association, or a sample
    // below the preliminary size caps the candidate at Observed. Only literal recurrences with at
    // least four occurrences, enough supported occurrences and a sample at or above the
    // permutation minimum reach Supported. Everything else is Emerging. For example, a keyword
    // seen 3 times stays Emerging even if the policy's supported minimum is lower.
    private fun stageCeiling(
        occurrenceCount: Int,
        sampleSize: Int,
        literalRecurrence: Boolean,
    ): EvidenceStage = when {
        // A single occurrence is always Observed, even if the policy's association minimum is 1.
        occurrenceCount == 1 -> EvidenceStage.Observed
        occurrenceCount < policy.associationMinimumOccurrences -> EvidenceStage.Observed
        sampleSize < policy.preliminaryMinimumEntries -> EvidenceStage.Observed
        literalRecurrence &&
            occurrenceCount > MAX_THREE_OCCURRENCE_STAGE_COUNT &&
            occurrenceCount >= policy.supportedMinimumOccurrences &&
            sampleSize >= policy.permutationMinimumEntries -> EvidenceStage.Supported
        else -> EvidenceStage.Emerging
    }

    // Validates before sorting and returns a new sorted list, leaving the caller's list unchanged.
    // The entryId tie-break gives a fixed order when several entries share an eventAt.
    private fun prepare(entries: List<AnalysisEntry>): List<AnalysisEntry> {
        val seen = mutableSetOf<String>()
        // A sorted set lists each repeated ID once, in order, in the error message, however many
        // times it repeats.
        val duplicates = sortedSetOf<String>()
        entries.forEachIndexed { index, entry ->
            checkCancellation(index)
            if (!seen.add(entry.entryId)) duplicates += entry.entryId
        }
        require(duplicates.isEmpty()) { "Analysis entry IDs must be unique: ${duplicates.joinToString()}" }
        entries.forEachIndexed { index, entry ->
            checkCancellation(index)
            // Zero is the only accepted unrated value; any other value must pass
            // isRatedSignificance.
            require(
                entry.sourceEntry.significance == 0 ||
                    entry.sourceEntry.significance.isRatedSignificance(),
            ) { "Entry significance must be unrated or within 1 through 5" }
        }
        return entries
            .sortedWith(compareBy<AnalysisEntry> { it.sourceEntry.eventAt }.thenBy { it.entryId })
            .also { cancellationCheck() }
    }

    // These map features to grouping values. Themes group by stableKey, and numbers show their
    // literal text, so the first literal seen for a key becomes the label.
    private fun IdentityFeature.toValue(): CandidateValue = CandidateValue(normalizedKey, displayName)
    private fun TextTermFeature.toValue(): CandidateValue = CandidateValue(normalizedKey, displayName)
    private fun ThemeFeature.toValue(): CandidateValue = CandidateValue(stableKey, displayName)
    private fun NumberFeature.toValue(): CandidateValue = CandidateValue(normalizedKey, literal)

    // Checks cancellation both before and after copying into an owned immutable list.
    private fun immutableCandidates(values: List<PatternCandidate>): List<PatternCandidate> {
        cancellationCheck()
        return values.ownedImmutableList().also { cancellationCheck() }
    }

    // Index 0 always passes, so every loop checks once at its first item and then on every 64th
    // one.
    private fun checkCancellation(index: Int) {
        if (index % CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
    }

    private data class CandidateValue(val normalizedKey: String, val displayLabel: String)
    // A mutable accumulator used only while grouping. entries keeps insertion order and
    // significanceTotal is the running sum of their significance values.
    private data class CandidateAggregate(
        val normalizedKey: String,
        val displayLabel: String,
        val entries: MutableList<AnalysisEntry> = mutableListOf(),
        var significanceTotal: Double = 0.0,
    )

    private companion object {
        const val CANCELLATION_CHECK_INTERVAL = 64
        /**
         * Literal recurrences need more than this many occurrences before stageCeiling can return
         * Supported.
         */
        const val MAX_THREE_OCCURRENCE_STAGE_COUNT = 3
    }
}
