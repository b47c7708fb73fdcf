/*
 * Turns a list of entries plus earlier discovery checkpoints into a ranked PatternsSnapshot
 * without persisting anything. analyze copies and validates the inputs in the caller's context,
 * then runs analyzeSnapshot on the injected dispatcher. There, features are extracted in entry-ID
 * order, a capability tier is chosen from the entry count, and candidates from the descriptive,
 * attention, temporal and relationship stages are ranked by PatternRanker. Relationship candidates
 * go through a seeded routine permutation test, a Benjamini-Hochberg adjustment and a larger
 * confirmation run for the best few, then robustness and prospective checkpoint checks.
 * Cancellation is checked between stages and every 64 items inside loops, and other failures
 * inside the dispatched work are wrapped in PatternsAnalysisException.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.isRatedSignificance
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Clock
import java.time.DayOfWeek
import java.time.Duration
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Replaces the longest prefix that ends right before an occurrence of separator and is a key of
 * names with its mapped value, keeping the separator and everything after it. The search starts at
 * the last occurrence and moves left, so with separator " trigger in " and names mapping "x" to
 * "X", "x trigger in y" becomes "X trigger in y". With an empty separator every prefix is tried,
 * from the whole string down to shorter ones. The string comes back unchanged when no prefix
 * matches or the separator never occurs.
 */
internal fun String.resolveIdentityPrefix(
    separator: String,
    names: Map<String, String>,
): String {
    // Without a separator the whole string is the first candidate prefix; with a separator that
    // never occurs the function returns at once.
    var searchEnd = if (separator.isEmpty()) length else lastIndexOf(separator).takeIf { it >= 0 } ?: return this
    while (searchEnd >= 0) {
        val prefix = substring(0, searchEnd)
        names[prefix]?.let { return it + substring(searchEnd) }
        // lastIndexOf searching back from searchEnd - 1 finds the next occurrence to the left, or
        // -1, which ends the loop.
        searchEnd = if (separator.isEmpty()) searchEnd - 1 else lastIndexOf(separator, searchEnd - 1)
    }
    return this
}

/**
 * Builds one PermutationHypothesis per identity, in input order, with the canonical checkpoint key
 * as its ID and the two category keys turned into integer indexes. getValue throws if either index
 * map lacks a key, so the maps must cover every category named in identities.
 */
internal fun observedRelationshipHypotheses(
    identities: List<NormalizedRelationshipIdentity>,
    triggerCategoryIndexes: Map<String, Int>,
    matchingCategoryIndexes: Map<String, Int>,
): List<PermutationHypothesis> = identities.map { identity ->
    PermutationHypothesis(
        identity.canonicalCheckpointKey,
        triggerCategoryIndexes.getValue(identity.triggerCategoryKey),
        matchingCategoryIndexes.getValue(identity.matchingCategoryKey),
    )
}

/**
 * Orchestrates local, deterministic Patterns analysis.
 *
 * Every call consumes a snapshot of its inputs and returns a snapshot. Nothing is persisted.
 */
class PatternsAnalysisEngine(
    private val clock: Clock,
    private val analysisZoneProvider: () -> ZoneId,
    private val policy: PatternsAnalysisPolicy,
    private val dispatcher: CoroutineDispatcher
) {
    /**
     * Both lists are copied first so later changes to the caller's lists do not reach the run, and
     * the copies hold the same element objects. Validation failures throw IllegalArgumentException
     * straight to the caller because they happen before the try block.
     */
    suspend fun analyze(
        entries: List<SynchronicityEntry>,
        checkpoints: List<PatternDiscoveryCheckpoint>,
        sourceVersion: String,
        candidateWeights: CommonOccurrenceCandidateWeights = CommonOccurrenceCandidateWeights.neutral()
    ): PatternsSnapshot {
        val entriesSnapshot = snapshot(entries)
        val checkpointsSnapshot = snapshot(checkpoints)
        validateInputs(entriesSnapshot, checkpointsSnapshot, sourceVersion)
        // Cancellation must be caught and rethrown before the Throwable branch, otherwise a
        // cancelled run would surface as a PatternsAnalysisException instead of cancelling the
        // caller.
        return try {
            withContext(dispatcher) {
                analyzeSnapshot(
                    entriesSnapshot,
                    checkpointsSnapshot,
                    sourceVersion,
                    candidateWeights
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Everything else thrown inside the dispatched work, including failed map lookups and
            // require checks in later stages, reaches the caller as PatternsAnalysisException with
            // the original as its cause.
            throw PatternsAnalysisException(error)
        }
    }

    /**
     * Rejects a blank source version, blank or duplicate entry IDs, pattern IDs and canonical
     * keys, and checkpoints whose pattern ID differs from stablePatternId of their kind and key.
     * Relationship checkpoints must also have a canonical key that parses, a positive expected
     * count and lift, and a stored lift that matches observed divided by expected.
     */
    private fun validateInputs(
        entries: List<SynchronicityEntry>,
        checkpoints: List<PatternDiscoveryCheckpoint>,
        sourceVersion: String
    ) {
        require(sourceVersion.isNotBlank()) { "Source version must not be blank" }
        requireUniqueNonBlank("Entry ID", entries.map(SynchronicityEntry::id))
        requireUniqueNonBlank("Checkpoint pattern ID", checkpoints.map(PatternDiscoveryCheckpoint::patternId))
        requireUniqueNonBlank("Checkpoint canonical key", checkpoints.map(PatternDiscoveryCheckpoint::canonicalKey))
        checkpoints.forEach { checkpoint ->
            require(
                checkpoint.patternId == stablePatternId(checkpoint.kind, checkpoint.canonicalKey)
            ) { "Checkpoint pattern ID must match its kind and canonical key" }
            if (checkpoint.kind == PatternKind.Relationship) {
                // The parsed identity is discarded; only whether the call completes matters here.
                parseCanonicalRelationshipIdentity(checkpoint.canonicalKey)
                require(checkpoint.historicalExpectedCount > 0.0) {
                    "Relationship checkpoint expected count must be positive"
                }
                require(checkpoint.historicalLift > 0.0) { "Relationship checkpoint lift must be positive" }
                // Example: 6 observed over 2.0 expected gives 3.0, and the tolerance is max(1,
                // 3.0) × 1e-12 = 3e-12, so a stored lift of 3.0 passes and 3.001 fails. The floor
                // of 1.0 keeps the tolerance absolute for lifts below one.
                val derivedLift = checkpoint.historicalObservedCount.toDouble() /
                    checkpoint.historicalExpectedCount
                // A positive but extremely small expected count can still make the division
                // overflow to infinity.
                require(derivedLift.isFinite()) { "Relationship checkpoint lift must be finite" }
                val tolerance = max(
                    1.0,
                    max(abs(derivedLift), abs(checkpoint.historicalLift))
                ) * 1.0e-12
                require(
                    abs(derivedLift - checkpoint.historicalLift) <= tolerance
                ) { "Relationship checkpoint lift must match its historical counts" }
            }
        }
    }

    /**
     * Runs the stages the capability tier allows and collects every candidate into one list for
     * ranking. Order matters: descriptive results feed the attention stage, the strongest burst
     * feeds relationship robustness, and the ranked patterns decide which insights survive.
     */
    private suspend fun analyzeSnapshot(
        entries: List<SynchronicityEntry>,
        checkpoints: List<PatternDiscoveryCheckpoint>,
        sourceVersion: String,
        candidateWeights: CommonOccurrenceCandidateWeights
    ): PatternsSnapshot {
        // Captured once so the non-suspending cancellation callbacks handed to analyzers can check
        // the same context.
        val analysisContext = coroutineContext
        analysisContext.ensureActive()
        // Read a single time; this instant is the snapshot timestamp, the attention stage's
        // reference time and the fixed clock for temporal analysis, so no stage sees a later now.
        val generatedAt = clock.instant()
        // Also read once per run, so every temporal stage uses the same zone even if the provider
        // would later answer differently.
        val analysisZone = analysisZoneProvider()
        // Sorting by ID makes feature extraction, the analyzed ID list and the entry count
        // independent of input order.
        val canonicalEntries = entries.sortedBy { it.id }
        coroutineContext.ensureActive()
        val analysisEntries = ArrayList<AnalysisEntry>(canonicalEntries.size).also { snapshot ->
            val extractor = AnalysisEntryFeatureExtractor()
            canonicalEntries.forEachIndexed { index, entry ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                    coroutineContext.ensureActive()
                }
                snapshot.add(extractor.extract(entry))
            }
        }
        coroutineContext.ensureActive()
        // Built before any stage because candidate labels and relationship labels look names up by
        // normalized category key.
        val displayNames = analysisDisplayNames(analysisEntries) { analysisContext.ensureActive() }
        // The gates below compare tiers with >=, so a stage runs for its own tier and for any tier
        // that AnalysisCapability orders above it.
        val capability = policy.capabilityFor(analysisEntries.size)
        val candidates = ArrayList<RankablePatternCandidate>()

        // The raw descriptive candidates are returned from this block, not only added to
        // candidates, because the attention stage below filters them for recurring themes.
        val descriptiveCandidates = if (capability >= AnalysisCapability.Descriptive) {
            coroutineContext.ensureActive()
            val descriptiveCandidates = DescriptiveAnalyzers(
                policy = policy,
                cancellationCheck = { analysisContext.ensureActive() }
            ).analyze(analysisEntries)
            descriptiveCandidates.forEachIndexed { index, candidate ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                    coroutineContext.ensureActive()
                }
                // A recurring theme whose weighted support falls below
                // associationMinimumOccurrences is capped at Observed; with the Production minimum
                // of 3, a theme whose effective support is 2 is capped whatever its own ceiling.
                // Other candidates keep their own ceiling.
                val stageCeiling = if (
                    candidate.section == PatternSection.RecurringThemes &&
                    candidateWeights.effectiveSupport(candidate.supportingEntryIds) <
                    policy.associationMinimumOccurrences
                ) {
                    EvidenceStage.Observed
                } else {
                    candidate.stageCeiling
                }
                candidates += rankablePatternCandidate(
                    candidate = candidate,
                    displayLabel = userFacingCandidateLabel(candidate, displayNames),
                    chanceTestable = false,
                    stageCeiling = stageCeiling
                )
            }
            descriptiveCandidates
        } else {
            emptyList()
        }

        // Runs at the Relationships tier or above; its input is exactly the recurring themes that
        // were not capped above, since its filter is the opposite of the capping condition.
        if (capability >= AnalysisCapability.Relationships) {
            coroutineContext.ensureActive()
            val attentionCandidates = AttentionEffectAnalyzer(
                policy = policy,
                cancellationCheck = { analysisContext.ensureActive() }
            ).analyze(
                entries = analysisEntries,
                recurringThemeCandidates = descriptiveCandidates.filter { candidate ->
                    candidate.section == PatternSection.RecurringThemes &&
                        candidateWeights.effectiveSupport(candidate.supportingEntryIds) >=
                        policy.associationMinimumOccurrences
                },
                generatedAt = generatedAt
            )
            attentionCandidates.forEachIndexed { index, candidate ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                    coroutineContext.ensureActive()
                }
                candidates += rankablePatternCandidate(
                    candidate = candidate,
                    displayLabel = userFacingCandidateLabel(candidate, displayNames),
                    chanceTestable = false
                )
            }
        }

        if (capability >= AnalysisCapability.Preliminary) {
            coroutineContext.ensureActive()
            // A clock fixed at generatedAt in the analysis zone, so temporal windows are measured
            // from the same instant as the rest of the run.
            val clockAtSnapshot = Clock.fixed(generatedAt, analysisZone)
            val temporalAnalysis = TemporalAnalyzers(
                clockAtSnapshot,
                analysisZone,
                policy,
                cancellationCheck = { analysisContext.ensureActive() }
            ).analyze(analysisEntries)
            temporalAnalysis.temporalCandidates.forEachIndexed { index, candidate ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                    coroutineContext.ensureActive()
                }
                candidates += rankablePatternCandidate(
                    candidate = candidate,
                    displayLabel = userFacingCandidateLabel(candidate, displayNames),
                    chanceTestable = false
                )
            }
            temporalAnalysis.bursts.forEachIndexed { index, candidate ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                    coroutineContext.ensureActive()
                }
                candidates += rankableBurst(candidate)
            }
            // Picks the single strongest burst by lift descending with null treated as 0.0, then
            // observed count descending, then canonical key ascending. Its supporting entry IDs go
            // to relationship robustness analysis, and the value is null when there are no bursts.
            val strongestBurstEntryIds = temporalAnalysis.bursts
                .sortedWith(
                    compareByDescending<BurstCandidate> { it.metrics.lift ?: 0.0 }
                        .thenByDescending { it.metrics.observedCount }
                        .thenBy { it.canonicalKey }
                )
                .firstOrNull()
                ?.supportingEntryIds
                ?.toSet()
            // At the Preliminary tier relationships are still found and labelled, but the
            // permutation test needs the Relationships tier and robustness the Robust tier.
            // Checkpoints are keyed by canonical key, which validateInputs made unique.
            val testedRelationships = relationshipCandidates(
                entries = analysisEntries,
                runPermutationTest = capability >= AnalysisCapability.Relationships,
                runRobustnessAnalysis = capability >= AnalysisCapability.Robust,
                sourceVersion = sourceVersion,
                checkpoints = checkpoints.associateBy(PatternDiscoveryCheckpoint::canonicalKey),
                burstSupportEntryIds = strongestBurstEntryIds,
                displayNames = displayNames,
                candidateWeights = candidateWeights
            )
            candidates += testedRelationships

            if (capability >= AnalysisCapability.Robust) {
                // Lookup table for trend, anomaly and sequence conversion, which resolve
                // supporting entry IDs with getValue and throw if an ID is missing.
                val entriesById = LinkedHashMap<String, AnalysisEntry>()
                analysisEntries.forEachIndexed { index, entry ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                        coroutineContext.ensureActive()
                    }
                    entriesById[entry.entryId] = entry
                }
                temporalAnalysis.trends.forEachIndexed { index, trend ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                        coroutineContext.ensureActive()
                    }
                    candidates += rankableTrend(trend, entriesById, displayNames)
                }
                temporalAnalysis.anomalies.forEachIndexed { index, anomaly ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                        coroutineContext.ensureActive()
                    }
                    candidates += rankableAnomaly(anomaly, entriesById, analysisEntries.size)
                }
                temporalAnalysis.sequences.forEachIndexed { index, sequence ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                        coroutineContext.ensureActive()
                    }
                    candidates += rankableSequence(sequence, entriesById, displayNames)
                }
            }
        }

        // Ranks all collected candidates; the order of the stages above fixes the input order
        // handed to the ranker.
        coroutineContext.ensureActive()
        val ranking = PatternRanker(
            policy = policy,
            cancellationCheck = { analysisContext.ensureActive() }
        ).rank(candidates)
        // Maps pattern ID to pattern so each insight can find its pattern; getValue below throws
        // if an insight names a pattern that is not in the ranking.
        val patternsById = LinkedHashMap<String, Pattern>()
        ranking.patterns.forEachIndexed { index, pattern ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                coroutineContext.ensureActive()
            }
            patternsById[pattern.id] = pattern
        }
        val retainedInsights = ArrayList<Insight>()
        ranking.insights.forEachIndexed { index, insight ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                coroutineContext.ensureActive()
            }
            val pattern = patternsById.getValue(insight.patternId)
            // Insights for relationship patterns are kept only when lift is above 1.0, with null
            // lift counted as 0.0: a lift of 1.3 stays, and 0.8 or 1.0 is dropped. Insights of
            // other kinds are always kept, and the patterns list itself is not filtered.
            if (pattern.kind != PatternKind.Relationship || (pattern.metrics.lift ?: 0.0) > 1.0) {
                retainedInsights += insight
            }
        }
        // The analyzed IDs are listed in ascending ID order, the same order used for feature
        // extraction.
        val entryIds = ArrayList<String>(canonicalEntries.size)
        canonicalEntries.forEachIndexed { index, entry ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) {
                coroutineContext.ensureActive()
            }
            entryIds += entry.id
        }
        return PatternsSnapshot(
            generatedAt = generatedAt,
            entryCount = canonicalEntries.size,
            sourceVersion = sourceVersion,
            policy = policy,
            patterns = ranking.patterns,
            insights = retainedInsights,
            analyzedEntryIds = entryIds
        )
    }

    /**
     * Finds co-occurring trigger and matching categories, filters them by weighted support and,
     * when allowed, scores each with a seeded permutation test whose probabilities are
     * Benjamini-Hochberg adjusted. The results then pass through enhanceRelationships for
     * robustness and prospective checkpoint checks. The list is empty when no relationship meets
     * both the raw and the weighted support minimum.
     */
    private suspend fun relationshipCandidates(
        entries: List<AnalysisEntry>,
        runPermutationTest: Boolean,
        runRobustnessAnalysis: Boolean,
        sourceVersion: String,
        checkpoints: Map<String, PatternDiscoveryCheckpoint>,
        burstSupportEntryIds: Set<String>?,
        displayNames: AnalysisDisplayNames,
        candidateWeights: CommonOccurrenceCandidateWeights
    ): List<RankablePatternCandidate> {
        // observedRelationships already drops pairs with fewer raw occurrences than the minimum;
        // this filter also requires the weighted support to reach it, so both counts must qualify.
        val observed = observedRelationships(entries, displayNames)
            .filter { relationship ->
                candidateWeights.effectiveSupport(relationship.supportingEntryIds) >=
                    policy.associationMinimumOccurrences
            }
        if (observed.isEmpty()) return emptyList()
        // Without a permutation test there are no probabilities, so robustness is skipped, no
        // burst is passed and candidates are marked not chance-testable; checkpoints are still
        // validated.
        if (!runPermutationTest) {
            return enhanceRelationships(
                relationships = observed,
                entries = entries,
                runRobustnessAnalysis = false,
                checkpointsByKey = checkpoints,
                burstSupportEntryIds = null,
                chanceTestable = false
            )
        }

        // Category indexes come from sorted distinct keys, so they do not depend on entry order;
        // trigger keys b and a map to a=0 and b=1.
        val triggerCategories = entries.map { it.triggerCategory.normalizedKey }.distinct().sorted()
        val matchingCategories = entries.map { it.matchingCategory.normalizedKey }.distinct().sorted()
        val triggerIndexes = triggerCategories.withIndex().associate { (index, key) -> key to index }
        val matchingIndexes = matchingCategories.withIndex().associate { (index, key) -> key to index }
        // Sorting by entry ID aligns the two assignment arrays position by position, giving the
        // test the same input for the same entries.
        val canonicalEntries = entries.sortedBy { it.entryId }
        // Position i holds the category index of the i-th entry in ID order; the matching array
        // below follows the same layout.
        val triggerAssignments = IntArray(canonicalEntries.size) { index ->
            triggerIndexes.getValue(canonicalEntries[index].triggerCategory.normalizedKey)
        }
        val matchingAssignments = IntArray(canonicalEntries.size) { index ->
            matchingIndexes.getValue(canonicalEntries[index].matchingCategory.normalizedKey)
        }
        val hypotheses = observedRelationshipHypotheses(
            identities = observed.map(RelationshipCandidate::identity),
            triggerCategoryIndexes = triggerIndexes,
            matchingCategoryIndexes = matchingIndexes
        )
        val hypothesesById = hypotheses.associateBy(PermutationHypothesis::id)
        val analysisContext = coroutineContext
        // The seed depends only on the policy version, the routine domain and sourceVersion, so
        // repeating a run on the same source version reproduces the same probabilities.
        val routineRawResults = seededPermutationTest(
            canonicalTriggerCategories = triggerAssignments,
            canonicalMatchingCategories = matchingAssignments,
            hypotheses = hypotheses,
            minimumObservedCount = policy.associationMinimumOccurrences,
            permutationCount = policy.routinePermutationCount,
            seed = stableSeed(sourceVersion, domain = ROUTINE_PERMUTATION_DOMAIN),
            cancellationCheck = { analysisContext.ensureActive() }
        )
        // Each result is paired with the adjusted probability at its own position in the
        // adjustment of all routine raw probabilities, and the map is keyed by hypothesis ID,
        // which is the canonical checkpoint key.
        val routineTestedById = routineRawResults.mapIndexed { index, result ->
            result.hypothesisId to TestedRelationship(
                result = result,
                adjustedProbability = benjaminiHochberg(
                    routineRawResults.map(PermutationTestResult::rawProbability)
                )[index]
            )
        }.toMap()
        // Only hypotheses at or under the highly-consistent adjusted threshold qualify for
        // confirmation. They are ordered by adjusted probability ascending, then effect size and
        // lift descending, then key. At most topConfirmationLimit of them are retested with the
        // larger permutation count.
        val eligibleForConfirmation = observed
            .filter { relationship ->
                routineTestedById.getValue(relationship.identity.canonicalCheckpointKey)
                    .adjustedProbability <= policy.highlyConsistentAdjustedProbabilityThreshold
            }
            .sortedWith(
                compareBy<RelationshipCandidate> { routineTestedById.getValue(it.identity.canonicalCheckpointKey).adjustedProbability }
                    .thenByDescending { it.metrics.effectSize ?: 0.0 }
                    .thenByDescending { it.metrics.lift ?: 0.0 }
                    .thenBy { it.identity.canonicalCheckpointKey }
            )
            .take(policy.topConfirmationLimit)
        // Only the selected hypotheses are rerun, with confirmationPermutationCount permutations
        // and a seed from a separate domain, so confirmation draws differ from routine ones. With
        // Production settings at most 3 hypotheses get 10,000 permutations instead of 1,000.
        val confirmationById = if (eligibleForConfirmation.isEmpty()) {
            emptyMap()
        } else {
            seededPermutationTest(
                canonicalTriggerCategories = triggerAssignments,
                canonicalMatchingCategories = matchingAssignments,
                hypotheses = eligibleForConfirmation.map { relationship ->
                    hypothesesById.getValue(relationship.identity.canonicalCheckpointKey)
                },
                minimumObservedCount = policy.associationMinimumOccurrences,
                permutationCount = policy.confirmationPermutationCount,
                seed = stableSeed(sourceVersion, domain = CONFIRMATION_PERMUTATION_DOMAIN),
                cancellationCheck = { analysisContext.ensureActive() }
            ).associateBy(PermutationTestResult::hypothesisId)
        }
        // Confirmed results replace their routine results by hypothesis ID, and the others stay as
        // they were. The adjustment is then recomputed over this mixed set, so a confirmation can
        // also change the adjusted probability of hypotheses that were not rerun.
        val finalRawResults = routineRawResults.map { result -> confirmationById[result.hypothesisId] ?: result }
        val finalAdjustedProbabilities = benjaminiHochberg(
            finalRawResults.map(PermutationTestResult::rawProbability)
        )
        val finalById = finalRawResults.mapIndexed { index, result ->
            result.hypothesisId to TestedRelationship(result, finalAdjustedProbabilities[index])
        }.toMap()
        // Copies the final raw and adjusted probabilities and the permutation counts into each
        // relationship's metrics, looked up by the same canonical key the hypotheses used as their
        // ID.
        val tested = observed.map { relationship ->
            val result = finalById.getValue(relationship.identity.canonicalCheckpointKey)
            relationship.copy(
                metrics = relationship.metrics.copy(
                    rawProbability = result.result.rawProbability,
                    fdrAdjustedProbability = result.adjustedProbability,
                    permutationCount = result.result.permutationCount,
                    extremePermutationCount = result.result.extremePermutationCount
                )
            )
        }
        return enhanceRelationships(
            relationships = tested,
            entries = entries,
            runRobustnessAnalysis = runRobustnessAnalysis,
            checkpointsByKey = checkpoints,
            burstSupportEntryIds = burstSupportEntryIds,
            chanceTestable = true
        )
    }

    /**
     * Adds robustness metrics to relationships that meet routine supported eligibility and
     * prospective validation to those that have a checkpoint, then converts them to rankable
     * candidates. Relationships with lift at most 1.0, or no lift, are dropped unless a checkpoint
     * exists for them.
     */
    private suspend fun enhanceRelationships(
        relationships: List<RelationshipCandidate>,
        entries: List<AnalysisEntry>,
        runRobustnessAnalysis: Boolean,
        checkpointsByKey: Map<String, PatternDiscoveryCheckpoint>,
        burstSupportEntryIds: Set<String>?,
        chanceTestable: Boolean
    ): List<RankablePatternCandidate> {
        val robustnessAnalyzer = StratifiedRobustnessAnalyzer(policy)
        val prospectiveValidator = ProspectivePatternValidator()
        val analysisContext = coroutineContext
        // Prepared once for all relationships, and only when robustness runs.
        val robustnessContext = if (runRobustnessAnalysis) {
            robustnessAnalyzer.prepare(
                entries = entries,
                burstSupportEntryIds = burstSupportEntryIds,
                cancellationCheck = { analysisContext.ensureActive() }
            )
        } else {
            null
        }
        // Prepared only when there is at least one checkpoint, which is what lets requireNotNull
        // below succeed: a checkpoint found by key means the map was not empty.
        val prospectiveContext = if (checkpointsByKey.isNotEmpty()) {
            prospectiveValidator.prepare(entries) { analysisContext.ensureActive() }
        } else {
            null
        }

        return relationships.mapNotNull { relationship ->
            coroutineContext.ensureActive()
            var metrics = relationship.metrics
            // Eligibility is judged on the metrics as they stand before robustness, including the
            // adjusted probability from the permutation test.
            if (
                runRobustnessAnalysis &&
                relationship.copy(metrics = metrics).meetsRoutineSupportedEligibility()
            ) {
                // requireNotNull holds because this branch needs runRobustnessAnalysis, the same
                // flag that prepared the context. An Evaluated result replaces the lift,
                // robustness and confounder fields, and NotEvaluable leaves the metrics unchanged.
                when (
                    val result = robustnessAnalyzer.analyze(
                        requireNotNull(robustnessContext),
                        relationship.identity
                    )
                ) {
                    is RobustnessAnalysisResult.Evaluated -> {
                        metrics = metrics.copy(
                            rawLift = result.rawLift,
                            adjustedLift = result.adjustedLift,
                            robustness = result.robustness,
                            testedConfounders = result.testedConfounders,
                            dominantConfounder = result.dominantConfounder
                        )
                    }
                    is RobustnessAnalysisResult.NotEvaluable -> Unit
                }
            }
            val checkpoint = checkpointsByKey[relationship.identity.canonicalCheckpointKey]
            if (checkpoint != null) {
                val validation = prospectiveValidator.validate(
                    preparedContext = requireNotNull(prospectiveContext),
                    checkpoint = checkpoint,
                    relationship = relationship.identity
                )
                metrics = metrics.copy(
                    prospectiveStatus = validation.status,
                    prospectiveMetrics = validation.metrics,
                    discoveryCheckpoint = validation.historicalCheckpoint
                )
            }
            // Example: a relationship with lift 0.9 and a checkpoint is kept, and the same lift
            // without a checkpoint is removed.
            if ((metrics.lift ?: 0.0) <= 1.0 && checkpoint == null) return@mapNotNull null
            relationship.copy(metrics = metrics).toRankable(chanceTestable = chanceTestable)
        }
    }

    /**
     * Recomputes the pattern score from the relationship as a chance-testable candidate and
     * requires all of these: a ceiling of at least Supported, sampleSize and observedCount at
     * their minimums, the score at its threshold, an adjusted probability that is present and at
     * or below the supported threshold, and lift above 1.0. With Production values that means 30
     * entries, 5 occurrences, a score of 0.50 and an adjusted probability of 0.10.
     */
    private fun RelationshipCandidate.meetsRoutineSupportedEligibility(): Boolean {
        val score = calculatePatternScore(
            derivedPatternScoreComponents(toRankable(chanceTestable = true), 1.0, policy)
        )
        return stageCeiling >= EvidenceStage.Supported &&
            metrics.sampleSize >= policy.permutationMinimumEntries &&
            metrics.observedCount >= policy.supportedMinimumOccurrences &&
            score >= policy.supportedScoreThreshold &&
            metrics.fdrAdjustedProbability?.let { it <= policy.supportedAdjustedProbabilityThreshold } == true &&
            (metrics.lift ?: 0.0) > 1.0
    }

    /**
     * Groups entries by their trigger and matching category pair in chronological order, so each
     * group's first and last elements are its earliest and latest occurrences. Pairs with fewer
     * raw occurrences than associationMinimumOccurrences are dropped. The rest become candidates
     * sorted by canonical key, with 2×2 contingency statistics against all entries.
     */
    private suspend fun observedRelationships(
        entries: List<AnalysisEntry>,
        displayNames: AnalysisDisplayNames
    ): List<RelationshipCandidate> {
        val chronological = entries.sortedWith(
            compareBy<AnalysisEntry> { it.sourceEntry.eventAt.toEpochMilli() }
                .thenBy { it.entryId }
        )
        val triggerLabels = LinkedHashMap<String, String>()
        val matchingLabels = LinkedHashMap<String, String>()
        val triggerCounts = HashMap<String, Int>()
        val matchingCounts = HashMap<String, Int>()
        val groups = HashMap<NormalizedRelationshipIdentity, MutableList<AnalysisEntry>>()
        chronological.forEach { entry ->
            coroutineContext.ensureActive()
            val triggerKey = entry.triggerCategory.normalizedKey
            val matchingKey = entry.matchingCategory.normalizedKey
            // getValue relies on displayNames having been built from the same entries, which holds
            // for the engine's own calls; a missing key throws.
            triggerLabels.putIfAbsent(triggerKey, displayNames.category.getValue(triggerKey))
            matchingLabels.putIfAbsent(matchingKey, displayNames.category.getValue(matchingKey))
            triggerCounts[triggerKey] = (triggerCounts[triggerKey] ?: 0) + 1
            matchingCounts[matchingKey] = (matchingCounts[matchingKey] ?: 0) + 1
            groups.getOrPut(
                NormalizedRelationshipIdentity(triggerKey, matchingKey)
            ) { mutableListOf() }.add(entry)
        }

        // Sorting by canonical key makes the output order independent of HashMap iteration order.
        return groups.asSequence()
            .filter { (_, occurrences) -> occurrences.size >= policy.associationMinimumOccurrences }
            .sortedBy { it.key.canonicalCheckpointKey }
            .map { (identity, occurrences) ->
                val observed = occurrences.size
                val triggerTotal = triggerCounts.getValue(identity.triggerCategoryKey)
                val matchingTotal = matchingCounts.getValue(identity.matchingCategoryKey)
                // Counts entries with neither category. Example: 40 entries, trigger total 10,
                // matching total 8 and observed 4 give aNotB 6, notAAndB 4 and neither 40 − 10 − 8
                // + 4 = 26; the four cells sum to 40.
                val bothMissing = entries.size - triggerTotal - matchingTotal + observed
                val table = ContingencyTable(
                    aAndB = observed,
                    aNotB = triggerTotal - observed,
                    notAAndB = matchingTotal - observed,
                    neither = bothMissing
                )
                // Expected count and lift must be non-null here; a null from relationshipMetrics
                // makes requireNotNull throw IllegalArgumentException, which analyze wraps.
                val statistics = relationshipMetrics(table)
                val first = occurrences.first().sourceEntry.eventAt
                val last = occurrences.last().sourceEntry.eventAt
                // Uses the display name recorded for the earliest entry of each category, joined
                // with an arrow.
                val label = "${triggerLabels.getValue(identity.triggerCategoryKey)} → " +
                    matchingLabels.getValue(identity.matchingCategoryKey)
                RelationshipCandidate(
                    identity = identity,
                    displayLabel = label,
                    metrics = PatternMetrics(
                        observedCount = observed,
                        expectedCount = requireNotNull(statistics.expectedCount),
                        lift = requireNotNull(statistics.lift),
                        effectSize = statistics.effectSize,
                        sampleSize = entries.size,
                        firstOccurrence = first,
                        lastOccurrence = last,
                        recurrenceSpanDays = Duration.between(first, last).toDays(),
                        averageSignificance = occurrences.averageRatedSignificance()
                    ),
                    supportingEntryIds = occurrences.map { it.entryId },
                    stageCeiling = if (entries.size >= policy.permutationMinimumEntries) {
                        // The ceiling depends on the total entry count, not on the pair's own
                        // count: HighlyConsistent from permutationMinimumEntries (30 in
                        // Production) upward, Emerging below.
                        EvidenceStage.HighlyConsistent
                    } else {
                        EvidenceStage.Emerging
                    }
                )
            }
            .toList()
    }

    /**
     * Bursts keep their own metrics and ceiling, and only the label is built here, for example
     * "3-day window" for a three-day window.
     */
    private fun rankableBurst(candidate: BurstCandidate): RankablePatternCandidate =
        RankablePatternCandidate(
            underlyingSubjectKey = candidate.canonicalKey,
            canonicalKey = candidate.canonicalKey,
            displayLabel = "${durationModifier(candidate.window)} window",
            kind = PatternKind.Burst,
            section = PatternSection.ActivityAndSequences,
            metrics = candidate.metrics,
            supportingEntryIds = candidate.supportingEntryIds,
            stageCeiling = candidate.stageCeiling,
            chanceTestable = false
        )

    /**
     * Sorts supporting entries chronologically for first and last occurrence and span, and needs
     * at least one, since first() throws on an empty list. Lift is the current proportion over the
     * previous one, null when the previous is zero, and effect size is their absolute difference,
     * so 0.2 then 0.5 gives lift 2.5 and effect 0.3. Sample size adds both periods' totals, and
     * the ceiling is fixed at Supported.
     */
    private fun rankableTrend(
        candidate: TrendCandidate,
        entriesById: Map<String, AnalysisEntry>,
        displayNames: AnalysisDisplayNames
    ): RankablePatternCandidate {
        val occurrences = candidate.supportingEntryIds.map(entriesById::getValue)
            .sortedWith(
                compareBy<AnalysisEntry> { it.sourceEntry.eventAt.toEpochMilli() }
                    .thenBy { it.entryId }
            )
        // Falls back to the candidate's own label when its subject key is not a known category.
        val phenomenonLabel = displayNames.category[candidate.subjectKey] ?: candidate.displayLabel
        return RankablePatternCandidate(
            underlyingSubjectKey = candidate.canonicalKey,
            canonicalKey = candidate.canonicalKey,
            displayLabel = "$phenomenonLabel over ${candidate.windowDays} days " +
                "(${candidate.previousCount} previous, ${candidate.currentCount} current)",
            kind = PatternKind.Trend,
            section = PatternSection.Trends,
            metrics = PatternMetrics(
                observedCount = occurrences.size,
                lift = if (candidate.previousProportion > 0.0) {
                    candidate.currentProportion / candidate.previousProportion
                } else {
                    null
                },
                effectSize = abs(candidate.currentProportion - candidate.previousProportion),
                sampleSize = candidate.previousTotalCount + candidate.currentTotalCount,
                firstOccurrence = occurrences.first().sourceEntry.eventAt,
                lastOccurrence = occurrences.last().sourceEntry.eventAt,
                recurrenceSpanDays = Duration.between(
                    occurrences.first().sourceEntry.eventAt,
                    occurrences.last().sourceEntry.eventAt
                ).toDays(),
                averageSignificance = occurrences.averageRatedSignificance()
            ),
            supportingEntryIds = candidate.supportingEntryIds,
            stageCeiling = EvidenceStage.Supported,
            chanceTestable = false
        )
    }

    /**
     * Lift is the supporting count over the baseline median, null when the median is zero, so 6
     * entries against a median of 2.0 give 3.0. Effect size is z divided by z plus one, so a
     * robust z-score of 3 gives 0.75. Sample size is the whole analysis entry count, and at least
     * one supporting entry is needed for first and last occurrence.
     */
    private fun rankableAnomaly(
        candidate: AnomalyCandidate,
        entriesById: Map<String, AnalysisEntry>,
        sampleSize: Int
    ): RankablePatternCandidate {
        val occurrences = candidate.supportingEntryIds.map(entriesById::getValue)
            .sortedWith(
                compareBy<AnalysisEntry> { it.sourceEntry.eventAt.toEpochMilli() }
                    .thenBy { it.entryId }
            )
        return RankablePatternCandidate(
            underlyingSubjectKey = candidate.canonicalKey,
            canonicalKey = candidate.canonicalKey,
            displayLabel = "${durationModifier(candidate.window)} activity window",
            kind = PatternKind.Anomaly,
            section = PatternSection.ActivityAndSequences,
            metrics = PatternMetrics(
                observedCount = occurrences.size,
                expectedCount = candidate.baselineMedian,
                lift = if (candidate.baselineMedian > 0.0) {
                    occurrences.size / candidate.baselineMedian
                } else {
                    null
                },
                effectSize = candidate.robustZScore / (candidate.robustZScore + 1.0),
                sampleSize = sampleSize,
                firstOccurrence = occurrences.first().sourceEntry.eventAt,
                lastOccurrence = occurrences.last().sourceEntry.eventAt,
                recurrenceSpanDays = Duration.between(
                    occurrences.first().sourceEntry.eventAt,
                    occurrences.last().sourceEntry.eventAt
                ).toDays(),
                averageSignificance = occurrences.averageRatedSignificance()
            ),
            supportingEntryIds = candidate.supportingEntryIds,
            stageCeiling = EvidenceStage.Supported,
            chanceTestable = false
        )
    }

    /**
     * Counts come from the candidate's transitions, while supportingEntryCount and average
     * significance use the supporting entries. These are not sorted because first and last
     * occurrence also come from the candidate. Effect size is the distance of lift from 1.0, so
     * 1.6 gives 0.6, and both category keys must have display names.
     */
    private fun rankableSequence(
        candidate: SequenceCandidate,
        entriesById: Map<String, AnalysisEntry>,
        displayNames: AnalysisDisplayNames
    ): RankablePatternCandidate {
        val occurrences = candidate.supportingEntryIds.map(entriesById::getValue)
        val from = displayNames.category.getValue(candidate.fromCategoryKey)
        val to = displayNames.category.getValue(candidate.toCategoryKey)
        return RankablePatternCandidate(
            underlyingSubjectKey = candidate.canonicalKey,
            canonicalKey = candidate.canonicalKey,
            displayLabel = "$from → $to (${sequenceWindowLabel(candidate.window)})",
            kind = PatternKind.Sequence,
            section = PatternSection.ActivityAndSequences,
            metrics = PatternMetrics(
                observedCount = candidate.observedTransitions,
                supportingEntryCount = occurrences.size,
                expectedCount = candidate.expectedTransitions,
                lift = candidate.lift,
                effectSize = abs(candidate.lift - 1.0),
                sampleSize = candidate.eligibleTransitionCount,
                firstOccurrence = candidate.firstOccurrence,
                lastOccurrence = candidate.lastOccurrence,
                recurrenceSpanDays = candidate.recurrenceSpan.toDays(),
                averageSignificance = occurrences.averageRatedSignificance()
            ),
            supportingEntryIds = candidate.supportingEntryIds,
            stageCeiling = candidate.stageCeiling,
            chanceTestable = false
        )
    }

    /**
     * Copies the candidate's keys, kind, section and metrics, and sets contextLift to the adjusted
     * lift when present, otherwise to the plain lift. The stage ceiling defaults to the
     * candidate's own unless the caller overrides it.
     */
    private fun rankablePatternCandidate(
        candidate: PatternCandidate,
        displayLabel: String,
        chanceTestable: Boolean,
        stageCeiling: EvidenceStage = candidate.stageCeiling
    ): RankablePatternCandidate =
        RankablePatternCandidate(
            underlyingSubjectKey = candidate.canonicalKey,
            canonicalKey = candidate.canonicalKey,
            displayLabel = displayLabel,
            kind = candidate.kind,
            section = candidate.section,
            metrics = candidate.metrics,
            supportingEntryIds = candidate.supportingEntryIds,
            stageCeiling = stageCeiling,
            chanceTestable = chanceTestable,
            contextLift = candidate.metrics.adjustedLift ?: candidate.metrics.lift
        )

    /**
     * Chooses one display name per normalized category key from the earliest entry that uses it,
     * ordered by event time and then entry ID. A built-in type is named from its enum constant,
     * and a custom type from the category's display name, with the enum name as fallback. Trigger
     * and matching keys share one map, so a key that appears on both sides takes whichever name is
     * recorded first.
     */
    private fun analysisDisplayNames(
        entries: List<AnalysisEntry>,
        cancellationCheck: () -> Unit
    ): AnalysisDisplayNames {
        val names = LinkedHashMap<String, String>()
        entries
            .sortedWith(
                compareBy<AnalysisEntry> { it.sourceEntry.eventAt.toEpochMilli() }
                    .thenBy { it.entryId }
            )
            .also { cancellationCheck() }
            .forEachIndexed { index, entry ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
                val trigger = entry.triggerCategory.normalizedKey
                names.putIfAbsent(
                    trigger,
                    if (entry.sourceEntry.triggerCustomType == null) {
                        entry.sourceEntry.type.name.enumDisplayName()
                    } else {
                        entry.triggerCategory.displayName ?: entry.sourceEntry.type.name.enumDisplayName()
                    }
                )
                val matching = entry.matchingCategory.normalizedKey
                names.putIfAbsent(
                    matching,
                    if (entry.sourceEntry.matchingCustomType == null) {
                        entry.sourceEntry.matchingType.name.enumDisplayName()
                    } else {
                        entry.matchingCategory.displayName
                            ?: entry.sourceEntry.matchingType.name.enumDisplayName()
                    }
                )
            }
        return AnalysisDisplayNames(names)
    }

    private data class AnalysisDisplayNames(
        val category: Map<String, String>
    )

    /**
     * Strips the attention prefix, then uses the category's display name as the label for
     * frequency and mean-significance keys, and the candidate's label otherwise. Category keys
     * before " trigger in " and " matching in " are then replaced by display names, and each "ISO
     * weekday N" becomes a day name, so "ISO weekday 1" reads "Monday".
     */
    private fun userFacingCandidateLabel(
        candidate: PatternCandidate,
        displayNames: AnalysisDisplayNames
    ): String {
        val subjectKey = candidate.canonicalKey.removePrefix(ATTENTION_EFFECT_PREFIX)
        val componentTemplateLabel =
            when {
                subjectKey.startsWith(TRIGGER_FREQUENCY_PREFIX) ->
                    displayNames.category[subjectKey.removePrefix(TRIGGER_FREQUENCY_PREFIX)]
                subjectKey.startsWith(MATCHING_FREQUENCY_PREFIX) ->
                    displayNames.category[subjectKey.removePrefix(MATCHING_FREQUENCY_PREFIX)]
                subjectKey.startsWith(TRIGGER_SIGNIFICANCE_PREFIX) ->
                    displayNames.category[subjectKey.removePrefix(TRIGGER_SIGNIFICANCE_PREFIX)]
                subjectKey.startsWith(MATCHING_SIGNIFICANCE_PREFIX) ->
                    displayNames.category[subjectKey.removePrefix(MATCHING_SIGNIFICANCE_PREFIX)]
                else -> null
            }
        /**
         * A null lookup, when the suffix is not a known category, also falls back to the
         * candidate's label.
         */
        return (componentTemplateLabel ?: candidate.displayLabel)
            .resolveIdentityPrefix(" trigger in ", displayNames.category)
            .resolveIdentityPrefix(" matching in ", displayNames.category)
            .replace(ISO_WEEKDAY_LABEL) { match ->
                DayOfWeek.of(match.groupValues[1].toInt()).name.enumDisplayName()
            }
    }

    /**
     * Names a window by its largest whole unit. The 24-hour case comes first because the day rule
     * would otherwise call it "1-day". Three days give "3-day", 36 hours "36-hour" and 90 minutes
     * "90-minute", and any nanosecond part falls through to whole seconds.
     */
    private fun durationModifier(duration: Duration): String = when {
        duration == Duration.ofHours(24) -> "24-hour"
        duration.nano == 0 && duration.seconds % Duration.ofDays(1).seconds == 0L ->
            "${duration.toDays()}-day"
        duration.nano == 0 && duration.seconds % Duration.ofHours(1).seconds == 0L ->
            "${duration.toHours()}-hour"
        duration.nano == 0 && duration.seconds % Duration.ofMinutes(1).seconds == 0L ->
            "${duration.toMinutes()}-minute"
        else -> "${duration.seconds}-second"
    }

    private fun sequenceWindowLabel(window: SequenceWindow): String = when (window) {
        SequenceWindow.Next -> "next entry"
        SequenceWindow.Within24Hours -> "within 24 hours"
        SequenceWindow.Within7Days -> "within 7 days"
    }

    /**
     * Same shape as the other conversions, but always of Relationship kind in the
     * EventRelationships section, keyed by canonical checkpoint key and passing no contextLift.
     */
    private fun RelationshipCandidate.toRankable(chanceTestable: Boolean): RankablePatternCandidate =
        RankablePatternCandidate(
            underlyingSubjectKey = identity.canonicalCheckpointKey,
            canonicalKey = identity.canonicalCheckpointKey,
            displayLabel = displayLabel,
            kind = PatternKind.Relationship,
            section = PatternSection.EventRelationships,
            metrics = metrics,
            supportingEntryIds = supportingEntryIds,
            stageCeiling = stageCeiling,
            chanceTestable = chanceTestable
        )

    /**
     * A relationship before ranking, carrying its identity, label, metrics, supporting entry IDs
     * in chronological order and stage ceiling; copies carry updated metrics through testing and
     * enhancement.
     */
    internal data class RelationshipCandidate(
        val identity: NormalizedRelationshipIdentity,
        val displayLabel: String,
        val metrics: PatternMetrics,
        val supportingEntryIds: List<String>,
        val stageCeiling: EvidenceStage
    )

    /**
     * A permutation result paired with its Benjamini-Hochberg adjusted probability.
     */
    internal data class TestedRelationship(
        val result: PermutationTestResult,
        val adjustedProbability: Double
    )

    // Copies the list element by element, checking for cancellation before each element.
    private suspend fun <T> snapshot(values: List<T>): List<T> {
        // Elements are added by reference, so only the list is new, not the objects in it.
        val snapshot = ArrayList<T>(values.size)
        for (value in values) {
            coroutineContext.ensureActive()
            snapshot.add(value)
        }
        return snapshot
    }

    // Derives a deterministic permutation seed from the policy version, the domain and the source version.
    private fun stableSeed(sourceVersion: String, domain: String): Long {
        val versionBytes = sourceVersion.toByteArray(StandardCharsets.UTF_8)
        val domainBytes = domain.toByteArray(StandardCharsets.UTF_8)
        // The material is the policy version, then the domain and the version, each prefixed with
        // its byte length, so different splits such as "ab" plus "c" and "a" plus "bc" yield
        // different bytes. The first eight bytes of the SHA-256 digest, read big-endian, become
        // the seed, so changing any of the three inputs changes it.
        val material = ByteBuffer.allocate(
            Int.SIZE_BYTES + Int.SIZE_BYTES + domainBytes.size +
                Int.SIZE_BYTES + versionBytes.size
        )
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(policy.policyVersion)
            .putInt(domainBytes.size)
            .put(domainBytes)
            .putInt(versionBytes.size)
            .put(versionBytes)
            .array()
        return ByteBuffer.wrap(
            MessageDigest.getInstance("SHA-256").digest(material),
            0,
            Long.SIZE_BYTES
        )
            .order(ByteOrder.BIG_ENDIAN)
            .long
    }

    /**
     * Blank values are rejected before duplicates are checked.
     */
    private fun requireUniqueNonBlank(label: String, values: List<String>) {
        require(values.none(String::isBlank)) { "$label values must not be blank" }
        require(values.distinct().size == values.size) { "$label values must be unique" }
    }

    /**
     * Averages only the significances that isRatedSignificance accepts and returns null when none
     * are rated; ratings 4 and 5 plus one unrated entry give 4.5. The sum is kept as a Long.
     */
    private fun List<AnalysisEntry>.averageRatedSignificance(): Double? {
        var sum = 0L
        var count = 0
        for (entry in this) {
            if (entry.sourceEntry.significance.isRatedSignificance()) {
                sum += entry.sourceEntry.significance
                count += 1
            }
        }
        return if (count > 0) sum.toDouble() / count else null
    }

    private companion object {
        /**
         * Number of loop iterations between cancellation checks.
         */
        const val CANCELLATION_CHECK_INTERVAL = 64
        /**
         * Key prefixes that userFacingCandidateLabel matches to find the category key inside a
         * canonical key.
         */
        const val ATTENTION_EFFECT_PREFIX = "attention_effect:"
        const val TRIGGER_FREQUENCY_PREFIX = "frequency:trigger_category:"
        const val MATCHING_FREQUENCY_PREFIX = "frequency:matching_category:"
        const val TRIGGER_SIGNIFICANCE_PREFIX = "significance:mean:trigger_category:"
        const val MATCHING_SIGNIFICANCE_PREFIX = "significance:mean:matching_category:"
        /**
         * Separate seed domains keep the routine and confirmation permutation runs on different
         * seeds for the same source version.
         */
        const val ROUTINE_PERMUTATION_DOMAIN = "relationship-routine-v1"
        const val CONFIRMATION_PERMUTATION_DOMAIN = "relationship-confirmation-v1"
        /**
         * Matches only the single digits 1 through 7, the values DayOfWeek.of accepts.
         */
        val ISO_WEEKDAY_LABEL = Regex("""ISO weekday ([1-7])""")
    }
}

/**
 * Zero-width match between a lowercase letter or digit and a following uppercase letter, where a
 * space is inserted.
 */
private val CAMEL_CASE_BOUNDARY = Regex("(?<=[a-z0-9])(?=[A-Z])")

/**
 * "MorningWalk" becomes "Morning walk", and an all-caps name such as "MONDAY" becomes "Monday"
 * because it has no lowercase-to-uppercase boundary.
 */
internal fun String.enumDisplayName(): String = replace(CAMEL_CASE_BOUNDARY, " ")
    .lowercase()
    .replaceFirstChar { first -> first.titlecase() }
