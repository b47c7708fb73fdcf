/*
 * Checks whether a positive association between a trigger category and a matching category still
 * holds once entries are split into strata by possible confounders. `prepare` runs four steps in
 * order. It validates and sorts the entries, validates the burst IDs against them, derives the
 * factor list from them, and then tallies global and per-stratum counts in one pass. The returned
 * `PreparedContext` closes over those frozen counts, so each later relationship is judged without
 * rescanning entries. For each factor, the pooled lift is total observed over total expected
 * co-occurrences across its strata. The factor that keeps the least of the raw lift is reported as
 * dominant.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.isRatedSignificance
import com.meldelia.app.core.model.ownedImmutableList
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.collections.sortedSetOf

/**
 * `minimumStratumSize` defaults to the policy's association minimum occurrences. Every populated
 * stratum of a factor must reach it, or that factor is skipped.
 */
internal class StratifiedRobustnessAnalyzer(
    private val policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production,
    private val minimumStratumSize: Int = policy.associationMinimumOccurrences
) {
    init {
        // The stratum size check compares counts against this value, so zero or a negative value
        // would let empty strata through.
        require(minimumStratumSize > 0) { "Minimum stratum size must be positive" }
    }

    /**
     * The steps cannot be reordered. Burst IDs are checked against the validated entries, the
     * dominant-identity factors are chosen from those entries, and counting needs the final factor
     * list. Invalid input throws `IllegalArgumentException` before any counts are built.
     */
    fun prepare(
        entries: List<AnalysisEntry>,
        burstSupportEntryIds: Set<String>?,
        cancellationCheck: () -> Unit
    ): PreparedContext {
        val stableEntries = prepareEntries(entries, cancellationCheck)
        val burstIds = prepareBurstIds(burstSupportEntryIds, stableEntries, cancellationCheck)
        val factors = factorDefinitions(stableEntries, burstIds, cancellationCheck)
        val state = prepareCounts(stableEntries, factors, cancellationCheck)
        return PreparedContext { relationship ->
            analyzePrepared(state, relationship)
        }
    }

    /**
     * Prepares from scratch on every call with no cancellation. To judge many relationships over
     * the same entries, call `prepare` once and reuse the context.
     */
    fun analyze(
        entries: List<AnalysisEntry>,
        relationship: NormalizedRelationshipIdentity,
        burstSupportEntryIds: Set<String>? = null
    ): RobustnessAnalysisResult =
        analyze(prepare(entries, burstSupportEntryIds, NO_CANCELLATION_CHECK), relationship)

    fun analyze(
        preparedContext: PreparedContext,
        relationship: NormalizedRelationshipIdentity
    ): RobustnessAnalysisResult =
        preparedContext.analyze(relationship)

    /**
     * Checks run in a fixed order, and the first failing one decides the reason: too few entries,
     * no raw lift, a lift not above 1, then no usable factor.
     */
    private fun analyzePrepared(
        state: PreparedRobustnessState,
        relationship: NormalizedRelationshipIdentity
    ): RobustnessAnalysisResult {
        if (state.globalCounts.entryCount < policy.robustnessMinimumEntries) {
            return RobustnessAnalysisResult.NotEvaluable(
                RobustnessNotEvaluableReason.InsufficientEntries
            )
        }
        val rawLift = relationshipLift(state.globalCounts.table(relationship))
            ?: return RobustnessAnalysisResult.NotEvaluable(
                RobustnessNotEvaluableReason.RawRelationshipUnavailable
            )
        // A raw lift of exactly 1.0 counts as no positive association, so only lifts strictly
        // above 1 are tested.
        if (rawLift <= 1.0) {
            return RobustnessAnalysisResult.NotEvaluable(
                RobustnessNotEvaluableReason.NotPositiveAssociation
            )
        }
        // Factors that cannot be adjusted yield null and are dropped. The survivors keep the
        // factor definition order.
        val adjustments = state.factors.mapNotNull { adjustedDetail(relationship, rawLift, it) }
        if (adjustments.isEmpty()) {
            return RobustnessAnalysisResult.NotEvaluable(
                RobustnessNotEvaluableReason.NoAdequateConfounders
            )
        }
        // The factor that keeps the least of the raw lift is reported as dominant.
        val dominant = adjustments.minBy { it.retention }
        // `minBy` keeps the first of equal retentions, so a tie goes to the earlier factor in
        // definition order.
        return RobustnessAnalysisResult.Evaluated(
            rawLift = rawLift,
            adjustedLift = dominant.adjustedLift,
            retention = dominant.retention,
            dominantFactorKey = dominant.factorKey,
            confounders = adjustments
        )
    }

    /**
     * Scans the whole list before failing, so one error reports every duplicate ID. Sorting by ID
     * makes the counts and their iteration order independent of input order.
     */
    private fun prepareEntries(
        entries: List<AnalysisEntry>,
        checkCancelled: () -> Unit
    ): List<AnalysisEntry> {
        checkCancelled()
        val snapshot = ArrayList<AnalysisEntry>(entries.size)
        val seenIds = HashSet<String>()
        val duplicateIds = sortedSetOf<String>()
        var hasInvalidSignificance = false
        entries.forEachIndexed { index, entry ->
            snapshot += entry
            if (!seenIds.add(entry.entryId)) duplicateIds += entry.entryId
            // Zero means unrated and is accepted here. Any other value must pass
            // `isRatedSignificance`.
            if (entry.sourceEntry.significance != 0 && !entry.sourceEntry.significance.isRatedSignificance()) {
                hasInvalidSignificance = true
            }
            checkPreparationProgress(index, checkCancelled)
        }
        // Duplicates go into a sorted set, so each appears once in ID order. For example, IDs a,
        // b, a, b, a produce "a, b".
        if (duplicateIds.isNotEmpty()) {
            throw IllegalArgumentException(
                "Analysis entry IDs must be unique: ${duplicateIds.joinToString()}"
            )
        }
        require(!hasInvalidSignificance) {
            "Entry significance must be unrated or within 1 through 5"
        }
        // Sorting happens only after validation has passed.
        snapshot.sortBy { it.entryId }
        checkCancelled()
        return snapshot.ownedImmutableList()
    }

    private fun prepareBurstIds(
        burstSupportEntryIds: Set<String>?,
        entries: List<AnalysisEntry>,
        checkCancelled: () -> Unit
    ): Set<String> {
        // Null and empty both mean no burst factor is built.
        if (burstSupportEntryIds.isNullOrEmpty()) return emptySet()
        val ids = ArrayList<String>(burstSupportEntryIds.size)
        burstSupportEntryIds.forEachIndexed { index, id ->
            require(id.isNotBlank()) { "Burst entry IDs must not be blank" }
            ids += id
            checkPreparationProgress(index, checkCancelled)
        }
        // Sorting makes the unknown-ID message and the returned set's iteration order
        // deterministic.
        ids.sort()
        val entryIds = entries.mapTo(HashSet()) { it.entryId }
        val unknownIds = ids.filterNot(entryIds::contains)
        require(unknownIds.isEmpty()) {
            "Burst entry IDs must belong to the analyzed entries: ${unknownIds.joinToString()}"
        }
        return Collections.unmodifiableSet(LinkedHashSet(ids))
    }

    private fun factorDefinitions(
        entries: List<AnalysisEntry>,
        burstIds: Set<String>,
        checkCancelled: () -> Unit
    ): List<FactorDefinition> {
        val dominants = dominantIdentities(entries, checkCancelled)
        checkCancelled()
        return buildList {
            // Every `storageKey` produced must be in `TIME_OF_DAY_STRATA`, because counting looks
            // the key up with `getValue` and throws on an undeclared stratum.
            add(FactorDefinition("time_of_day", null, TIME_OF_DAY_STRATA) { it.timeOfDayBucket.storageKey })
            add(
                FactorDefinition("weekday_weekend", null, listOf("weekday", "weekend")) { entry ->
                    if (entry.isWeekend) "weekend" else "weekday"
                }
            )
            // The significance factor is added only when every entry is rated. A single unrated
            // entry (zero) removes the whole factor instead of putting that entry in a stratum.
            // Ratings 1 to 3 and 4 to 5 form the two strata.
            if (entries.all { it.sourceEntry.significance.isRatedSignificance() }) {
                add(
                    FactorDefinition(
                        "significance",
                        null,
                        listOf("significance_1_3", "significance_4_5")
                    ) { entry ->
                        if (entry.sourceEntry.significance <= 3) "significance_1_3"
                        else "significance_4_5"
                    }
                )
            }
            // The burst factor exists only when burst IDs were supplied.
            if (burstIds.isNotEmpty()) {
                add(
                    FactorDefinition("burst_period", null, listOf("burst_period", "baseline")) {
                        entry -> if (entry.entryId in burstIds) "burst_period" else "baseline"
                    }
                )
            }
            // Each dominant factor splits entries into those carrying the most frequent identity
            // and all others. No factor is added when no entry has that kind of identity.
            dominants.location?.let { location ->
                add(dominantFactor("dominant_location", location) { it.location?.normalizedKey == location })
            }
            dominants.person?.let { person ->
                add(dominantFactor("dominant_person", person) { person in it.people.map { identity -> identity.normalizedKey }.toSet() })
            }
            dominants.tag?.let { tag ->
                add(dominantFactor("dominant_tag", tag) { tag in it.tags.map { identity -> identity.normalizedKey }.toSet() })
            }
        }.ownedImmutableList()
    }

    /**
     * Builds a two-stratum factor whose `subjectKey` records which identity was dominant.
     */
    private fun dominantFactor(
        factorKey: String,
        subjectKey: String,
        hasDominantIdentity: (AnalysisEntry) -> Boolean
    ) = FactorDefinition(
        factorKey = factorKey,
        subjectKey = subjectKey,
        orderedStratumKeys = listOf("dominant", "other")
    ) { entry -> if (hasDominantIdentity(entry)) "dominant" else "other" }

    /**
     * People and tags are deduplicated per entry, so each entry adds at most one to any key's
     * count.
     */
    private fun dominantIdentities(
        entries: List<AnalysisEntry>,
        checkCancelled: () -> Unit
    ): DominantIdentities {
        val locations = HashMap<String, Int>()
        val people = HashMap<String, Int>()
        val tags = HashMap<String, Int>()

        entries.forEachIndexed { index, entry ->
            entry.location?.normalizedKey?.let { locations.increment(it) }
            entry.people.map { it.normalizedKey }.toSet().forEach { people.increment(it) }
            entry.tags.map { it.normalizedKey }.toSet().forEach { tags.increment(it) }
            checkPreparationProgress(index, checkCancelled)
        }
        return DominantIdentities(
            locations.dominantIdentity(),
            people.dominantIdentity(),
            tags.dominantIdentity()
        )
    }

    /**
     * Picks the highest count and breaks ties by the smallest key. For example, park 3, home 3,
     * gym 1 gives "home". An empty map gives null.
     */
    private fun Map<String, Int>.dominantIdentity(): String? =
        entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .firstOrNull()?.key

    /**
     * Each entry is counted once globally and once in its stratum for every factor.
     */
    private fun prepareCounts(
        entries: List<AnalysisEntry>,
        factors: List<FactorDefinition>,
        checkCancelled: () -> Unit
    ): PreparedRobustnessState {
        checkCancelled()
        val globalCounts = MutableSufficientCounts()
        // Every declared stratum starts with empty counts in declared order. Strata that stay
        // empty survive until `adjustedDetail` filters them out.
        val factorCounts = factors.map { factor ->
            factor.orderedStratumKeys.associateWithTo(LinkedHashMap()) {
                MutableSufficientCounts()
            }
        }
        entries.forEachIndexed { index, entry ->
            val identity = NormalizedRelationshipIdentity(
                entry.triggerCategory.normalizedKey,
                entry.matchingCategory.normalizedKey
            )
            globalCounts.add(identity)
            factors.forEachIndexed { factorIndex, factor ->
                factor.stratumKey(entry)?.let { key ->
                    factorCounts[factorIndex].getValue(key).add(identity)
                }
            }
            checkPreparationProgress(index, checkCancelled)
        }
        checkCancelled()
        // Freezing turns the tallies into immutable maps, which the prepared context shares across
        // evaluations.
        val counts = globalCounts.freeze(checkCancelled)
        val preparedFactors = factors.mapIndexed { index, factor ->
            PreparedFactor(
                factorKey = factor.factorKey,
                subjectKey = factor.subjectKey,
                strata = factor.orderedStratumKeys.map { key ->
                    PreparedStratum(key, factorCounts[index].getValue(key).freeze(checkCancelled))
                }.ownedImmutableList()
            )
        }.ownedImmutableList()
        return PreparedRobustnessState(counts, preparedFactors)
    }

    /**
     * Returns null when this factor cannot give a trustworthy pooled lift for the relationship.
     */
    private fun adjustedDetail(
        relationship: NormalizedRelationshipIdentity,
        rawLift: Double,
        factor: PreparedFactor
    ): ConfounderAdjustmentDetail? {
        // Requires at least two non-empty strata, each of at least `minimumStratumSize` entries.
        // For example, with a minimum of 5 and strata of 12, 0 and 4 entries, the 4 fails and the
        // factor is skipped.
        val populatedStrata = factor.strata.filter { it.counts.entryCount > 0 }
        if (populatedStrata.size < 2) return null
        if (populatedStrata.any { it.counts.entryCount < minimumStratumSize }) return null

        val strata = populatedStrata.map { stratum ->
            val table = stratum.counts.table(relationship)
            // This `return` inside the inline `map` exits `adjustedDetail` itself. One stratum
            // without an expected count therefore discards the whole factor.
            val expected = expectedCoOccurrenceCount(table) ?: return null
            ConfounderStratumDetail(
                key = stratum.key,
                entryCount = table.sampleSize,
                triggerCount = table.triggerTotal,
                matchingCount = table.matchingTotal,
                observedCount = table.aAndB,
                expectedCount = expected
            )
        }
        val expected = strata.sumOf { it.expectedCount }
        if (!expected.isFinite() || expected <= 0.0) return null
        // For example, observed counts 3 and 2 against expected counts 2.5 and 1.5 give 5 / 4 =
        // 1.25. Against a raw lift of 2.0, that leaves a retention of 0.625.
        val adjustedLift = strata.sumOf { it.observedCount } / expected
        if (!adjustedLift.isFinite()) return null
        // An adjusted lift above the raw lift is capped at a retention of 1.
        val retention = (adjustedLift / rawLift).coerceIn(0.0, 1.0)
        if (!retention.isFinite()) return null
        return ConfounderAdjustmentDetail(
            factorKey = factor.factorKey,
            subjectKey = factor.subjectKey,
            adjustedLift = adjustedLift,
            retention = retention,
            strata = strata
        )
    }

    /**
     * `orderedStratumKeys` lists every key `stratumKey` may return, in reporting order.
     * `subjectKey` is null for every factor except the dominant-identity ones.
     */
    private data class FactorDefinition(
        val factorKey: String,
        val subjectKey: String?,
        val orderedStratumKeys: List<String>,
        val stratumKey: (AnalysisEntry) -> String
    )

    private data class PreparedFactor(
        val factorKey: String,
        val subjectKey: String?,
        val strata: List<PreparedStratum>
    )

    private data class PreparedStratum(
        val key: String,
        val counts: SufficientCounts
    )

    private data class DominantIdentities(
        val location: String?,
        val person: String?,
        val tag: String?
    )

    /**
     * Keeps the entry, trigger, matching and pair totals needed to rebuild any relationship's 2×2
     * table without rescanning entries.
     */
    private class MutableSufficientCounts {
        private var entryCount = 0
        private val triggerCounts = HashMap<String, Int>()
        private val matchingCounts = HashMap<String, Int>()
        private val jointCounts = HashMap<NormalizedRelationshipIdentity, Int>()
        fun add(identity: NormalizedRelationshipIdentity) {
            // Each entry adds exactly one to the entry count and to each of the three maps.
            entryCount++; triggerCounts.increment(identity.triggerCategoryKey); matchingCounts.increment(identity.matchingCategoryKey)
            jointCounts.increment(identity)
        }
        fun freeze(checkCancelled: () -> Unit) =
            SufficientCounts(entryCount, triggerCounts.immutableMap(checkCancelled), matchingCounts.immutableMap(checkCancelled), jointCounts.immutableMap(checkCancelled))
    }

    private class SufficientCounts(
        val entryCount: Int,
        private val triggerCounts: Map<String, Int>,
        private val matchingCounts: Map<String, Int>,
        private val jointCounts: Map<NormalizedRelationshipIdentity, Int>
    ) {
        fun table(relationship: NormalizedRelationshipIdentity): ContingencyTable {
            val both = jointCounts[relationship] ?: 0
            val trigger = triggerCounts[relationship.triggerCategoryKey] ?: 0
            val matching = matchingCounts[relationship.matchingCategoryKey] ?: 0
            // The cells are: both, trigger only, matching only, neither. For example, 20 entries,
            // trigger 8, matching 6 and both 4 give (4, 4, 2, 10).
            return ContingencyTable(both, trigger - both, matching - both, entryCount - trigger - matching + both)
        }
    }

    private data class PreparedRobustnessState(
        val globalCounts: SufficientCounts,
        val factors: List<PreparedFactor>
    )

    /**
     * Holds the evaluation closure for one prepared state. It can be reused for any number of
     * relationships over the same entries.
     */
    class PreparedContext(
        private val evaluateRelationship:
            (NormalizedRelationshipIdentity) -> RobustnessAnalysisResult
    ) {
        internal fun analyze(
            relationship: NormalizedRelationshipIdentity
        ): RobustnessAnalysisResult = evaluateRelationship(relationship)
    }
}
