/*
 * Turns journal entries into pattern snapshots through an injected analyzer, stores first-time
 * discoveries as checkpoints in Room, and exposes the results as flows. Entries, stored
 * checkpoints, a refresh signal and candidate weights are combined, and each emission is analyzed
 * under a mutex. The locked section reads checkpoints, checks a one-slot cache keyed by content
 * hashes plus the current minute and zone, runs and validates the analyzer, and, when new
 * supported patterns appear, inserts their checkpoints and analyzes once more. Top-level helpers
 * hash inputs into version strings, convert checkpoint rows with integrity checks, and reduce
 * failures to either the original cancellation or a PatternsAnalysisException.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights
import com.meldelia.app.core.analysis.patterns.EvidenceStage
import com.meldelia.app.core.analysis.patterns.Pattern
import com.meldelia.app.core.analysis.patterns.PatternDiscoveryCheckpoint
import com.meldelia.app.core.analysis.patterns.PatternEvidence
import com.meldelia.app.core.analysis.patterns.PatternKind
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisException
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository
import com.meldelia.app.core.analysis.patterns.PatternsSnapshot
import com.meldelia.app.core.analysis.patterns.parseCanonicalRelationshipIdentity
import com.meldelia.app.core.analysis.patterns.stablePatternId
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.AnalysisCheckpointDao
import com.meldelia.app.data.local.entity.AnalysisDiscoveryCheckpointEntity
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val SOURCE_VERSION_DOMAIN = "meldelia-patterns-source-v2"
private const val CHECKPOINT_VERSION_DOMAIN = "meldelia-patterns-checkpoints-v1"
private const val SECONDS_PER_MINUTE = 60L
/**
 * Relative tolerance for the lift check: observed 6 over expected 2.0 recomputes to 3.0, so the
 * allowed gap is max(1, 3, lift) times 1e-12, about 3e-12. A stored lift of 3.0 passes and 3.001
 * fails.
 */
private const val CHECKPOINT_METRIC_TOLERANCE = 1e-12
private const val HEX_DIGITS = "0123456789abcdef"
/**
 * Newest eventAt first, with ties broken by newer createdAt and then by descending id, so entries
 * with equal timestamps still come out in a fixed order.
 */
internal val CANONICAL_ENTRY_ORDER: Comparator<SynchronicityEntry> =
    compareByDescending<SynchronicityEntry> { it.eventAt }
        .thenByDescending { it.createdAt }
        .thenByDescending { it.id }

/**
 * Hash input depends on list order, so callers pass entries already sorted (analyze sorts by id);
 * the same set in another order gives different input.
 */
internal fun sourceVersion(
    entries: List<SynchronicityEntry>,
    policyVersion: Int,
    candidateWeightSourceVersion: String,
): String =
    StableHash(SOURCE_VERSION_DOMAIN).run {
        // Policy and weight versions come first, so a policy bump or a weight change alters the
        // hash input even when every entry is unchanged.
        putInt(policyVersion)
        putString(candidateWeightSourceVersion)
        putInt(entries.size)
        // Every entry field, including modifiedAt, is fed in a fixed order, so any edit to an
        // entry changes the hash input.
        entries.forEach { entry ->
            putString(entry.id)
            putInstant(entry.eventAt)
            putString(entry.eventZoneId)
            putInstant(entry.createdAt)
            putInstant(entry.modifiedAt)
            putString(entry.triggerEvent)
            putString(entry.matchingEvent)
            putString(entry.timeGap.category.storageKey)
            putDuration(entry.timeGap.customDuration)
            putString(entry.type.storageKey)
            putString(entry.matchingType.storageKey)
            putStrings(entry.tags)
            putInt(entry.significance)
            putNullableString(entry.notes)
            putNullableString(entry.location)
            putStrings(entry.people)
            putNullableString(entry.triggerCustomType)
            putNullableString(entry.matchingCustomType)
            putNullableString(entry.customSource)
        }
        finish()
    }

internal fun checkpointVersion(entities: List<AnalysisDiscoveryCheckpointEntity>): String =
    StableHash(CHECKPOINT_VERSION_DOMAIN).run {
        // Sorting by CHECKPOINT_ORDER makes the version independent of the order in which the DAO
        // returns rows.
        val ordered = entities.sortedWith(CHECKPOINT_ORDER)
        putInt(ordered.size)
        ordered.forEach { entity ->
            putString(entity.patternId)
            putString(entity.patternKey)
            putString(entity.patternTypeKey)
            putLong(entity.discoveredAtEpochMs)
            putInt(entity.trainingEntryCount)
            putString(entity.sourceVersion)
            putInt(entity.observedCount)
            putDouble(entity.expectedCount)
            putDouble(entity.lift)
            putDouble(entity.effectSize)
            putDouble(entity.adjustedProbability)
            putNullableDouble(entity.robustnessScore)
            putLong(entity.recurrenceSpanDays)
        }
        finish()
    }

// Invalid stored checkpoints are reported as corrupt data.
internal fun mapCheckpoints(entities: List<AnalysisDiscoveryCheckpointEntity>): List<PatternDiscoveryCheckpoint> = try {
    val mapped =
        entities.sortedWith(CHECKPOINT_ORDER)
            .map { checkpoint -> checkpoint.toDomain() }
    // Two rows for the same pattern ID or the same canonical key make the whole stored set
    // invalid, not just the duplicate.
    require(mapped.map { it.patternId }.distinct().size == mapped.size) { "Checkpoint pattern IDs must be unique" }
    require(mapped.map { it.canonicalKey }.distinct().size == mapped.size) { "Checkpoint canonical keys must be unique" }
    mapped
} catch (cause: CancellationException) {
    throw cause
} catch (_: IllegalArgumentException) {
    throw PatternsAnalysisException(StorageException.CorruptData())
}

/**
 * Rebuilds a domain checkpoint from a row and rejects it with IllegalArgumentException when the
 * row is inconsistent with itself.
 */
private fun AnalysisDiscoveryCheckpointEntity.toDomain(): PatternDiscoveryCheckpoint {
    val kind = PatternKind.fromStorageKey(patternTypeKey)
    // The stored ID must equal the ID derived from kind and key, so an edited key or type with a
    // stale ID counts as corrupt.
    require(patternId == stablePatternId(kind, patternKey)) { "Checkpoint pattern ID must match its kind and canonical key" }
    // Relationship keys are passed through parseCanonicalRelationshipIdentity for its checks only;
    // the result is discarded.
    if (kind == PatternKind.Relationship) parseCanonicalRelationshipIdentity(patternKey)
    return PatternDiscoveryCheckpoint(
        patternId = patternId,
        canonicalKey = patternKey,
        kind = kind,
        discoveredAt = Instant.ofEpochMilli(discoveredAtEpochMs),
        trainingEntryCount = trainingEntryCount,
        sourceVersion = sourceVersion,
        historicalObservedCount = observedCount,
        historicalExpectedCount = expectedCount,
        historicalLift = lift,
        historicalEffectSize = effectSize,
        historicalFdrAdjustedProbability = adjustedProbability,
        historicalRobustness = robustnessScore,
        historicalRecurrenceSpanDays = recurrenceSpanDays,
    ).also {
        // Only relationship checkpoints get the metric checks. Expected count and lift must be
        // positive, and the stored lift must equal observed divided by expected within the
        // relative tolerance.
        if (kind == PatternKind.Relationship) {
            require(it.historicalExpectedCount > 0.0) { "Relationship checkpoint expected count must be positive" }
            require(it.historicalLift > 0.0) { "Relationship checkpoint lift must be positive" }
            val recomputedLift = it.historicalObservedCount / it.historicalExpectedCount
            val tolerance =
                maxOf(
                    1.0,
                    abs(recomputedLift),
                    abs(it.historicalLift),
                ) * CHECKPOINT_METRIC_TOLERANCE
            require(
                abs(recomputedLift).isFinite() &&
                    abs(recomputedLift - it.historicalLift) <=
                    tolerance,
            ) {
                "Relationship checkpoint lift must match historical counts"
            }
        }
    }
}

internal fun PatternDiscoveryCheckpoint.toEntity(): AnalysisDiscoveryCheckpointEntity = AnalysisDiscoveryCheckpointEntity(
    patternId = patternId,
    patternKey = canonicalKey,
    patternTypeKey = kind.storageKey,
    discoveredAtEpochMs = discoveredAt.toEpochMilli(),
    trainingEntryCount = trainingEntryCount,
    sourceVersion = sourceVersion,
    observedCount = historicalObservedCount,
    expectedCount = historicalExpectedCount,
    lift = historicalLift,
    effectSize = historicalEffectSize,
    adjustedProbability = historicalFdrAdjustedProbability,
    robustnessScore = historicalRobustness,
    recurrenceSpanDays = historicalRecurrenceSpanDays,
)

/**
 * Oldest discovery first, with patternId breaking ties so equal timestamps still sort
 * deterministically.
 */
private val CHECKPOINT_ORDER: Comparator<AnalysisDiscoveryCheckpointEntity> =
    compareBy<AnalysisDiscoveryCheckpointEntity> { it.discoveredAtEpochMs }.thenBy { it.patternId }

/**
 * Reduces any failure to one of two shapes, a CancellationException or a
 * PatternsAnalysisException, so flow collectors and callers only need to handle those.
 */
internal fun Throwable.stableFailure(): Throwable {
    if (this is CancellationException) {
        return this
    }
    // Precedence matters: an ExplicitAnalysisCancellation anywhere in the cause chain wins over a
    // PatternsAnalysisException and is unwrapped back to the original cancellation. For example,
    // an IllegalArgumentException from snapshot validation has neither in its chain and ends up
    // wrapped in a new PatternsAnalysisException.
    val cancellation = causeSequence().filterIsInstance<ExplicitAnalysisCancellation>().firstOrNull()
    if (cancellation != null) {
        return cancellation.cancellation
    }
    val exception = causeSequence().filterIsInstance<PatternsAnalysisException>().firstOrNull()
    if (exception != null) {
        return exception
    }
    return PatternsAnalysisException(this)
}

// The throwable itself followed by its chain of causes.
private fun Throwable.causeSequence(): Sequence<Throwable> = generateSequence(this) { current -> current.cause }

internal val NULL_VALUE_MARKER: ByteArray = byteArrayOf(0)

internal val PRESENT_VALUE_MARKER: ByteArray = byteArrayOf(1)

/**
 * Room-backed patterns repository. Entries, checkpoints, policy, and candidate weights are analysis
 * inputs; refresh events re-run the same reactive path.
 */
class RoomPatternsAnalysisRepository internal constructor(
    private val entryRepository: EntryRepository,
    private val checkpointDao: AnalysisCheckpointDao,
    private val policy: PatternsAnalysisPolicy,
    private val clock: Clock = Clock.systemUTC(),
    private val analysisZoneProvider: () -> ZoneId = { ZoneId.systemDefault() },
    private val analysisRefreshes: Flow<Unit> = emptyFlow(),
    private val candidateWeights: Flow<CommonOccurrenceCandidateWeights> =
        flowOf(CommonOccurrenceCandidateWeights.neutral()),
    private val analysisDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val analyzeSnapshot: suspend (
        List<SynchronicityEntry>,
        List<PatternDiscoveryCheckpoint>,
        sourceVersion: String,
        candidateWeights: CommonOccurrenceCandidateWeights,
    ) -> PatternsSnapshot,
) : PatternsAnalysisRepository {
    // Single-entry cache of the last snapshot and its key; it is read and written only inside
    // cacheMutex.
    private var cached: CachedSnapshot? = null
    // Serializes the whole read-checkpoints, analyze, insert-discoveries sequence, so concurrent
    // collectors cannot interleave on the DAO or on the cache.
    private val cacheMutex = Mutex()

    // flowOn moves the combined inputs and the analysis onto analysisDispatcher. catch sits after
    // it, so failures from either side are normalised before they reach the collector.
    override fun observeSnapshot(): Flow<PatternsSnapshot> =
        observeAnalysisInputs()
            // Conflation is deliberate: when input events burst, only the newest revision is
            // analyzed. Stale in-flight work is cancelled cooperatively.
            .mapLatest { analyze(it) }
            .flowOn(analysisDispatcher)
            .catch { throw it.stableFailure() }

    // One-shot variant that analyzes a caller-supplied entry list instead of the observed entries;
    // it still reads and may write the stored checkpoints.
    override suspend fun getSnapshotForEntries(entries: List<SynchronicityEntry>): PatternsSnapshot =
        try {
            withContext(analysisDispatcher) {
                // The copy keeps later changes to the caller's list from affecting the analysis.
                val exactEntries = entries.toList()
                val checkpoints = checkpointDao.getAll()
                // Suspends until the weights flow emits. An empty weights flow makes first()
                // throw, and stableFailure then wraps that in a PatternsAnalysisException.
                val weights = candidateWeights.first()
                analyze(AnalysisInputs(exactEntries, checkpoints, weights))
            }
        } catch (throwable: Throwable) {
            throw throwable.stableFailure()
        }

    // Re-analyzes on every input change, using the same cache as observeSnapshot, and emits null
    // when the pattern is not present.
    override fun observeEvidence(patternId: String): Flow<PatternEvidence?> =
        observeAnalysisInputs()
            .mapLatest { inputs ->
                val snapshot = analyze(inputs)
                // An insight counts only if a pattern with the same ID is also in the snapshot.
                // Supporting entries come from the inputs, in newest-first canonical order, and
                // ids with no matching entry are dropped.
                snapshot.insights.firstOrNull { it.patternId == patternId }
                    ?.takeIf { snapshot.patterns.any { it.id == patternId } }
                    ?.let { insight ->
                        val supportingIds = insight.supportingEntryIds.toHashSet()
                        PatternEvidence(
                            insight = insight,
                            entries = inputs.entries.asSequence()
                                .filter { it.id in supportingIds }
                                .sortedWith(CANONICAL_ENTRY_ORDER)
                                .toList(),
                        )
                    }
            }
            .flowOn(analysisDispatcher)
            .catch { throw it.stableFailure() }

    // Refreshes emit once on start so the combined flow yields a first value without an external refresh.
    private fun observeAnalysisInputs(): Flow<AnalysisInputs> =
        combine(
            entryRepository.observeAllForAnalysis(),
            checkpointDao.observeAll(),
            analysisRefreshes.onStart { emit(Unit) },
            candidateWeights,
        ) { entries, checkpoints, _, weights ->
            AnalysisInputs(entries.toList(), checkpoints.toList(), weights)
        }

    // Returns the cached snapshot when nothing relevant changed, and otherwise runs the analyzer
    // once or twice as described in the overview.
    private suspend fun analyze(inputs: AnalysisInputs): PatternsSnapshot {
        // Sorting by id gives the stable order that sourceVersion hashes and that
        // validateAnalyzerSnapshot requires in analyzedEntryIds.
        val sortedEntries = inputs.entries.sortedBy { it.id }
        val sourceVersion = sourceVersion(sortedEntries, policy.policyVersion, inputs.candidateWeights.sourceVersion)
        // The current minute and zone are part of the cache key. At 12:00:10 and 12:00:50 both
        // calls share one epochMinute and can hit the cache, while 12:01:00 forces a fresh run.
        // floorDiv makes an instant one second before the epoch fall into minute -1, not 0.
        val context = AnalysisContext(
            epochMinute = Math.floorDiv(clock.instant().epochSecond, SECONDS_PER_MINUTE),
            zoneId = analysisZoneProvider().id,
        )
        // The observed checkpoints are mapped up front; the analysis itself reads the stored ones.
        mapCheckpoints(inputs.observedCheckpoints)

        cacheMutex.withLock {
            // Checkpoints are re-read inside the lock, so a discovery inserted by a concurrent
            // analysis is seen before this run decides what is new.
            val storedCheckpoints = checkpointDao.getAll()
            val checkpoints = mapCheckpoints(storedCheckpoints)
            val key = CacheKey(sourceVersion, checkpointVersion(storedCheckpoints), context)
            // withLock and let are inline, so this return exits analyze directly, releasing the
            // lock on the way out.
            cached?.takeIf { it.key == key }?.snapshot?.let { return it }
            val first = runAnalyzer(sortedEntries, checkpoints, sourceVersion, inputs.candidateWeights)
            validateAnalyzerSnapshot(first, sortedEntries, sourceVersion)
            val newCheckpoints = discoverCheckpoints(first, checkpoints)
            if (newCheckpoints.isEmpty()) {
                cached = CachedSnapshot(key, first)
                return first
            }

            // New discoveries are persisted, then the analysis is re-run against the stored checkpoints.
            checkpointDao.insertAll(newCheckpoints.map { it.toEntity() })
            // The key is rebuilt from rows read back after the insert, so it reflects what is
            // actually stored rather than what was inserted.
            val secondStored = checkpointDao.getAll()
            val secondKey = CacheKey(sourceVersion, checkpointVersion(secondStored), context)
            // The second run's result is cached without another discovery pass, so patterns first
            // supported only in this run are not persisted here.
            cached?.takeIf { it.key == secondKey }?.snapshot?.let { return it }
            val second = runAnalyzer(
                sortedEntries,
                mapCheckpoints(secondStored),
                sourceVersion,
                inputs.candidateWeights,
            )
            validateAnalyzerSnapshot(second, sortedEntries, sourceVersion)
            cached = CachedSnapshot(secondKey, second)
            return second
        }
    }

    // A CancellationException is rethrown when the owning coroutine is no longer active; raised while
    // the coroutine is still active, it is wrapped in ExplicitAnalysisCancellation.
    private suspend fun runAnalyzer(
        entries: List<SynchronicityEntry>,
        checkpoints: List<PatternDiscoveryCheckpoint>,
        sourceVersion: String,
        candidateWeights: CommonOccurrenceCandidateWeights,
    ): PatternsSnapshot = try {
        // The analyzer's own PatternsAnalysisException passes through unchanged; every other
        // non-cancellation throwable is wrapped. stableFailure later unwraps
        // ExplicitAnalysisCancellation back to the original cancellation.
        analyzeSnapshot(entries, checkpoints, sourceVersion, candidateWeights)
    } catch (cancellation: CancellationException) {
        if (currentCoroutineContext().isActive) {
            throw ExplicitAnalysisCancellation(cancellation)
        }
        throw cancellation
    } catch (expected: PatternsAnalysisException) {
        throw expected
    } catch (throwable: Throwable) {
        throw PatternsAnalysisException(throwable)
    }

    // Collects checkpoints for patterns that are first-time discoveries, skipping any already
    // stored under the same ID or key.
    private fun discoverCheckpoints(
        snapshot: PatternsSnapshot,
        persisted: List<PatternDiscoveryCheckpoint>,
    ): List<PatternDiscoveryCheckpoint> {
        // Checking both IDs and keys mirrors the uniqueness rules in mapCheckpoints, so an insert
        // here cannot make the stored set fail those checks.
        val persistedIds = persisted.mapTo(LinkedHashSet()) { it.patternId }
        val persistedKeys = persisted.mapTo(LinkedHashSet()) { it.canonicalKey }
        return snapshot.patterns.mapNotNull { pattern ->
            // Only supported patterns with complete chance-test metrics and no existing checkpoint
            // become new discoveries.
            if (pattern.stage < EvidenceStage.Supported ||
                !pattern.hasCompleteChanceTestMetrics() ||
                pattern.metrics.discoveryCheckpoint != null ||
                pattern.id in persistedIds || pattern.key in persistedKeys) {
                null
            } else {
                pattern.discoveryCheckpoint(snapshot)
            }
        }
    }

    // All four chance-test fields must be present; this check is what lets discoveryCheckpoint
    // call requireNotNull on the adjusted probability.
    private fun Pattern.hasCompleteChanceTestMetrics(): Boolean =
        metrics.rawProbability != null &&
            metrics.fdrAdjustedProbability != null &&
            metrics.permutationCount != null &&
            metrics.extremePermutationCount != null

    // Missing expected count, lift, effect size or recurrence span throws
    // IllegalArgumentException. analyze calls this outside runAnalyzer, so stableFailure wraps it
    // in a PatternsAnalysisException instead of reporting corrupt storage.
    private fun Pattern.discoveryCheckpoint(snapshot: PatternsSnapshot): PatternDiscoveryCheckpoint {
        val expectedCount = metrics.expectedCount
            ?: throw IllegalArgumentException("A chance-testable discovery must include expected count")
        val lift = metrics.lift
            ?: throw IllegalArgumentException("A chance-testable discovery must include lift")
        val effectSize = metrics.effectSize
            ?: throw IllegalArgumentException("A chance-testable discovery must include effect size")
        // Record the discovery-time FDR-adjusted probability.
        val adjustedProbability = requireNotNull(metrics.fdrAdjustedProbability)
        val recurrenceSpanDays = metrics.recurrenceSpanDays
            ?: throw IllegalArgumentException("A chance-testable discovery must include recurrence span")
        require(id == stablePatternId(kind, key)) {
            "A discovery pattern ID must match its kind and canonical key"
        }
        return PatternDiscoveryCheckpoint(
            patternId = id,
            canonicalKey = key,
            kind = kind,
            discoveredAt = snapshot.generatedAt,
            trainingEntryCount = snapshot.entryCount,
            sourceVersion = snapshot.sourceVersion,
            historicalObservedCount = metrics.observedCount,
            historicalExpectedCount = expectedCount,
            historicalLift = lift,
            historicalEffectSize = effectSize,
            historicalFdrAdjustedProbability = adjustedProbability,
            historicalRobustness = metrics.robustness,
            historicalRecurrenceSpanDays = recurrenceSpanDays,
        )
    }

    // Rejects analyzer output that does not describe exactly these inputs, before it is used for
    // discovery or caching.
    private fun validateAnalyzerSnapshot(
        snapshot: PatternsSnapshot,
        entries: List<SynchronicityEntry>,
        sourceVersion: String,
    ) {
        require(snapshot.sourceVersion == sourceVersion) {
            "Analyzer snapshot source version must match its input"
        }
        require(snapshot.entryCount == entries.size) {
            "Analyzer snapshot entry count must match its input"
        }
        // List equality checks order as well as membership: inputs a, b, c reported as a, c, b
        // fail, and so does a missing or repeated id.
        require(snapshot.analyzedEntryIds == entries.map { it.id }) {
            "Analyzer snapshot entry IDs must match stable input order"
        }
    }
}
