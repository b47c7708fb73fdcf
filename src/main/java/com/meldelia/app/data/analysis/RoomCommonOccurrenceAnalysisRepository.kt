/*
 * Keeps cached common-occurrence analysis results in a Room-backed DAO in step with the entries
 * from EntryRepository and with whether the semantic classifier is ready. Each stored result
 * carries a fingerprint built from the entry, its source history and the model version, if any. A
 * cached row counts as current only while that fingerprint matches one recomputed from live data.
 * The observer methods combine the entry flows, the DAO flow and the ready model version, and
 * recompute state, weights or summaries on each change. observeEntry and reanalyzeStaleEntries run
 * the analyzer and write rows back, and they serialise writes for an entry through a shared pool
 * of striped mutexes.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalyzer
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeight
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceConfig
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceResult
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceText
import com.meldelia.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.meldelia.app.core.analysis.commonoccurrence.EverydayExposureAnalyzer
import com.meldelia.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.meldelia.app.core.analysis.commonoccurrence.ObservedSource
import com.meldelia.app.core.analysis.commonoccurrence.SemanticClassifier
import com.meldelia.app.core.analysis.commonoccurrence.SemanticServiceState
import com.meldelia.app.core.analysis.commonoccurrence.SourceContext
import com.meldelia.app.core.analysis.commonoccurrence.SourceExposureAnalyzer
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.CommonOccurrenceAnalysisDao
import com.meldelia.app.data.repository.EntryRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

/**
 * Implements the repository on top of EntryRepository and a DAO. analyzerProvider is called afresh
 * for each analysis pass and for each stale sweep. When semanticClassifier is null the ready model
 * version stays null, so only deterministic analysis runs.
 */
class RoomCommonOccurrenceAnalysisRepository(
    private val entryRepository: EntryRepository,
    private val dao: CommonOccurrenceAnalysisDao,
    private val analyzerProvider: () -> CommonOccurrenceAnalyzer,
    internal val config: CommonOccurrenceConfig = CommonOccurrenceConfig.Production,
    internal val everydayExposureAnalyzer: EverydayExposureAnalyzer = EverydayExposureAnalyzer(config),
    private val sourceExposureAnalyzer: SourceExposureAnalyzer = SourceExposureAnalyzer(config),
    private val semanticClassifier: SemanticClassifier? = null
) : CommonOccurrenceAnalysisRepository {
    /**
     * Fallback used when no classifier is supplied; it never leaves Unavailable, so
     * analysisModelVersion emits a single null.
     */
    private val noServiceState = MutableStateFlow<SemanticServiceState>(SemanticServiceState.Unavailable)
    private val serviceState = semanticClassifier?.serviceState ?: noServiceState
    /**
     * Null unless the classifier reports Ready; distinctUntilChanged drops state changes that
     * leave the version the same, such as moving between two non-ready states, so they do not
     * restart analysis.
     */
    private val analysisModelVersion = serviceState
        .map { readyVersion(it) }
        .distinctUntilChanged()
    /**
     * Striped locks: an entry uses the mutex at its id hash mod 64, so unrelated entries may share
     * one. For example a hashCode of -3 maps to 61, because mod never returns a negative value
     * here.
     */
    private val entryAnalysisMutexes = Array(ENTRY_MUTEX_COUNT) { Mutex() }

    // Emits whenever the analysed entries or the ready model version change.
    val invalidations: Flow<Unit> = combine(
        entryRepository.observeAllForAnalysis(),
        analysisModelVersion
    ) { _, _ -> }

    /**
     * Emits Unavailable for a missing entry and the cached result when its fingerprint is current.
     * Otherwise it emits Loading, followed by the deterministic result and then the semantic
     * result as analyzeAndPersist produces them.
     */
    override fun observeEntry(entryId: String): Flow<EntryCommonOccurrenceState> {
        require(entryId.isNotBlank()) { "Entry ID must not be blank" }
        // Analysis restarts only when entry id, fingerprint or ready model version changes.
        // transformLatest cancels an in-flight analysis when a newer target arrives. Any failure
        // becomes Error and the flow then completes.
        return combine(
            entryRepository.observe(entryId),
            entryRepository.observeAllForAnalysis(),
            analysisModelVersion
        ) { entry, history, readyModelVersion ->
            EntryAnalysisTarget(
                entry = entry,
                history = history,
                readyModelVersion = readyModelVersion,
                fingerprint = entry?.let { fingerprint(it, history, readyModelVersion) }
            )
        }
            .distinctUntilChangedBy { target ->
                Triple(
                    target.entry?.id,
                    target.fingerprint,
                    target.readyModelVersion
                )
            }
            .transformLatest { target ->
                val entry = target.entry
                // An entry that is missing has no fingerprint, so this target ends with
                // Unavailable.
                if (entry == null) {
                    emit(EntryCommonOccurrenceState.Unavailable)
                    return@transformLatest
                }
                val history = target.history
                val readyModelVersion = target.readyModelVersion
                // Cannot fail, because the fingerprint is computed whenever entry is non-null.
                val targetFingerprint = requireNotNull(target.fingerprint)
                // Rows that the mapper cannot turn back into a result are treated as absent and
                // get reanalysed.
                val cached = dao.getByEntryId(entry.id)?.let { CommonOccurrenceAnalysisMapper.toDomainOrNull(it, config) }
                if (cached?.fingerprint == targetFingerprint) {
                    emit(EntryCommonOccurrenceState.Content(cached))
                    return@transformLatest
                }

                emit(EntryCommonOccurrenceState.Loading)
                // While a model is ready, a cached deterministic-only result is still shown as
                // provisional content before the semantic pass finishes.
                if (cached?.fingerprint == fingerprint(entry, history, readyModelVersion = null)) {
                    emit(EntryCommonOccurrenceState.Content(cached))
                }
                // A null result means the entries changed during analysis, so nothing more is
                // emitted for this target.
                val analyzed = analyzeAndPersist(entry, history, readyModelVersion) { intermediate ->
                    emit(EntryCommonOccurrenceState.Content(intermediate))
                }
                analyzed?.let {
                    emit(
                        EntryCommonOccurrenceState.Content(it)
                    )
                }
            }
            .catch { cause -> EntryErrorFallback()(this, cause) }
    }

    override fun observeEverydayExposure(limit: Int): Flow<EverydayExposureSummary?> {
        // Fails fast on a non-positive limit, before any flow is built.
        require(limit > 0) { "Everyday Exposure limit must be positive" }
        return combine(
            entryRepository.observeAllForAnalysis(),
            dao.observeAll(),
            analysisModelVersion
        ) { entries, cached, readyModelVersion ->
            // A missing history version throws, and catch turns that into a null summary.
            EverydayExposureSummarizer(limit, this)(entries, cached, readyModelVersion)
        }
            .catch { cause -> ExposureFlowFallback()(this, cause) }
    }

    /**
     * Emits only when the digest of weights changes. Any failure emits neutral weights instead.
     */
    override fun observeCandidateWeights(): Flow<CommonOccurrenceCandidateWeights> =
        combine(
            entryRepository.observeAllForAnalysis(),
            dao.observeAll(),
            analysisModelVersion
        ) { entries, cached, readyModelVersion ->
            val cachedById = cached.associateBy { it.entryId }
            // A missing version makes requireNotNull below throw. The catch then emits neutral
            // weights and the flow completes, so no later updates follow.
            val sourceHistoryVersions = CommonOccurrenceText.sourceHistoryVersions(entries)
            // A cached classification counts only if its fingerprint matches either the
            // deterministic form or the ready-model form for the entry; otherwise the entry gets
            // config.candidateWeight(null).
            val weights = entries.associate { entry ->
                val current = cachedById[entry.id]
                    ?.let { CommonOccurrenceAnalysisMapper.toDomainOrNull(it, config) }
                    ?.takeIf {
                        isCurrentFingerprint(
                            cachedFingerprint = it.fingerprint,
                            entry = entry,
                            sourceHistoryVersion = requireNotNull(sourceHistoryVersions[entry.id]),
                            readyModelVersion = readyModelVersion
                        )
                    }
                val classification = current?.classification
                entry.id to CommonOccurrenceCandidateWeight(
                    classification = classification,
                    value = config.candidateWeight(classification)
                )
            }
            // sourceVersion is the digest that distinctUntilChangedBy compares, so a recomputation
            // that leaves every weight and classification unchanged is dropped.
            CommonOccurrenceCandidateWeights(
                weights = weights,
                sourceVersion = candidateSourceVersion(weights)
            )
        }
            .catch { emit(CommonOccurrenceCandidateWeights.neutral()) }
            .distinctUntilChangedBy { it.sourceVersion }

    /**
     * Lists entries whose stored result came from the semantic model and is still valid for that
     * result's own model version. An entry therefore stays listed after the classifier stops being
     * ready, until the entry or its source history changes.
     */
    override fun observeSemanticModelEntryIds(): Flow<Set<String>> =
        combine(
            entryRepository.observeAllForAnalysis(),
            dao.observeAll()
        ) { entries, cached ->
            val entriesById = entries.associateBy { it.id }
            val sourceHistoryVersions = CommonOccurrenceText.sourceHistoryVersions(entries)
            cached.mapNotNull { entity ->
                CommonOccurrenceAnalysisMapper.toDomainOrNull(entity, config)
                    ?.takeIf { result ->
                        val entry = entriesById[result.entryId]
                        val sourceHistoryVersion = entry?.let { sourceHistoryVersions[result.entryId] }
                        entry != null &&
                            sourceHistoryVersion != null &&
                            result.usedSemanticModel &&
                            result.fingerprint == CommonOccurrenceText.entryFingerprint(
                                entry = entry,
                                config = config,
                                modelVersion = result.modelVersion,
                                sourceHistoryVersion = sourceHistoryVersion
                            )
                    }
                    ?.entryId
            }
                .toSet()
        }
            .catch { emit(emptySet()) }
            .distinctUntilChanged()

    /**
     * Takes one snapshot of all entries and writes fresh deterministic results for each entry
     * whose cached row matches neither the deterministic nor the ready-model fingerprint; semantic
     * enhancement is left to observeEntry. The return value counts entries found stale, including
     * any that another writer refreshed before their batch ran.
     */
    override suspend fun reanalyzeStaleEntries(batchSize: Int): Int {
        require(batchSize in 1..MAXIMUM_BATCH_SIZE) { "Batch size must be within 1..$MAXIMUM_BATCH_SIZE" }
        val entries = entryRepository.observeAllForAnalysis().first()
        val cached = dao.getAll().associateBy { it.entryId }
        // Read once from the current state, so a model that becomes ready mid-sweep does not
        // change which entries count as stale.
        val readyModelVersion = readyVersion(serviceState.value)
        val sourceHistoryVersions = CommonOccurrenceText.sourceHistoryVersions(entries)
        // Source exposure is scored once across the whole snapshot and passed to each analysis as
        // an override.
        val sourceScores = sourceExposureAnalyzer.analyzeAll(
            entries.map { ObservedSource(it.id, SourceContext(it.source, it.customSource)) }
        )
        val stale = entries.mapNotNull { entry ->
            val sourceHistoryVersion = requireNotNull(sourceHistoryVersions[entry.id])
            val fingerprint = CommonOccurrenceText.entryFingerprint(
                entry = entry,
                config = config,
                modelVersion = null,
                sourceHistoryVersion = sourceHistoryVersion
            )
            val currentCached = cached[entry.id]?.let { CommonOccurrenceAnalysisMapper.toDomainOrNull(it, config) }
            val semanticFingerprint = readyModelVersion?.let {
                CommonOccurrenceText.entryFingerprint(entry, config, it, sourceHistoryVersion)
            }
            if (
                currentCached?.fingerprint == fingerprint ||
                currentCached?.fingerprint == semanticFingerprint
            ) {
                return@mapNotNull null
            }
            StaleEntry(entry, fingerprint, sourceHistoryVersion)
        }
        val analyzer = analyzerProvider()
        // Batches run one after another, and each holds its stripe locks only while it analyses
        // and writes.
        stale.chunked(batchSize).forEach { batch ->
            val lockIndexes = batch
                .map { it.entry.id.hashCode().mod(entryAnalysisMutexes.size) }
                .distinct()
                .sorted()
            // Records only the stripes actually acquired, so the finally block releases exactly
            // those if lock() is cancelled part-way through.
            val lockedIndexes = mutableListOf<Int>()
            try {
                // The indexes are distinct because Mutex is not reentrant, and locking one stripe
                // twice would suspend forever. Ascending order means two sweeps never wait on each
                // other's stripes in opposite order, and analyzeAndPersist holds only one stripe
                // at a time.
                lockIndexes.forEach {
                    entryAnalysisMutexes[it].lock()
                    lockedIndexes += it
                }
                // Rechecked under the lock because analyzeAndPersist may have written a current
                // row since the snapshot was taken.
                val batchEntities = batch.mapNotNull { item ->
                    val currentCached = dao.getByEntryId(item.entry.id)
                        ?.let { CommonOccurrenceAnalysisMapper.toDomainOrNull(it, config) }
                    val currentSemanticFingerprint = readyModelVersion?.let {
                        CommonOccurrenceText.entryFingerprint(item.entry, config, it, item.sourceHistoryVersion)
                    }
                    if (
                        currentCached?.fingerprint == item.fingerprint ||
                        currentCached?.fingerprint == currentSemanticFingerprint
                    ) {
                        return@mapNotNull null
                    }
                    CommonOccurrenceAnalysisMapper.toEntity(
                        result = analyzer.analyzeDeterministic(
                            entry = item.entry,
                            history = entries,
                            fingerprint = item.fingerprint,
                            sourceExposureOverride = sourceScores.getValue(item.entry.id)
                        ).result,
                        sourceHistoryVersion = item.sourceHistoryVersion
                    )
                }
                // One upsert per batch; a batch whose items were all skipped writes nothing.
                if (batchEntities.isNotEmpty()) dao.upsertAll(batchEntities)
            } finally {
                lockedIndexes.asReversed().forEach { entryAnalysisMutexes[it].unlock() }
            }
            // Gives other coroutines a turn between batches and lets cancellation take effect
            // there.
            yield()
        }
        return stale.size
    }

    /**
     * Returns the cached result if it is already current. Otherwise it runs deterministic
     * analysis, then optional semantic analysis, under the entry's stripe lock and persists each
     * stage. Returns null when the entries changed during analysis, and then the outdated result
     * is not written.
     */
    private suspend fun analyzeAndPersist(
        entry: SynchronicityEntry,
        history: List<SynchronicityEntry>,
        readyModelVersion: String?,
        onIntermediate: suspend (CommonOccurrenceResult) -> Unit = {}
    ): CommonOccurrenceResult? {
        val analyzer = analyzerProvider()
        val targetFingerprint = fingerprint(entry, history, readyModelVersion)
        entryAnalysisMutexes[entry.id.hashCode().mod(entryAnalysisMutexes.size)].withLock {
            val initialCached = dao.getByEntryId(entry.id)
                ?.let { CommonOccurrenceAnalysisMapper.toDomainOrNull(it, config) }
            // A concurrent sweep or another collector may already have stored the target result.
            if (initialCached?.fingerprint == targetFingerprint) return initialCached

            val deterministicFingerprint = fingerprint(entry, history, readyModelVersion = null)
            val deterministic = analyzer.analyzeDeterministic(
                entry = entry,
                history = history,
                fingerprint = deterministicFingerprint
            )
            // Checked against a fresh entry snapshot so that a result computed from outdated data
            // is neither stored nor shown.
            if (!isCurrent(entry.id, deterministicFingerprint, modelVersion = null)) return null
            // Without a ready semantic model the deterministic result is final.
            if (readyModelVersion == null) {
                persist(deterministic.result, entry, history)
                onIntermediate(deterministic.result)
                return deterministic.result
            }
            // Skips rewriting a deterministic row that is already stored.
            if (initialCached?.fingerprint != deterministicFingerprint) {
                persist(deterministic.result, entry, history)
            }
            onIntermediate(deterministic.result)

            val enhanced = analyzer.enhanceWithSemanticModel(entry, deterministic, targetFingerprint)
            // When the enhanced fingerprint differs from the target, the currency check uses a
            // null model version. For example, a result that still bears the deterministic
            // fingerprint is verified as model-free.
            val finalModelVersion = readyModelVersion.takeIf { enhanced.fingerprint == targetFingerprint }
            if (!isCurrent(entry.id, enhanced.fingerprint, finalModelVersion)) return null
            persist(enhanced, entry, history)
            return enhanced
        }
    }

    private suspend fun persist(
        result: CommonOccurrenceResult,
        entry: SynchronicityEntry,
        history: List<SynchronicityEntry>
    ) {
        // Stores the result with the source history version derived from the same entry and
        // history it was analysed against.
        dao.upsert(
            CommonOccurrenceAnalysisMapper.toEntity(
                result,
                CommonOccurrenceText.sourceHistoryVersion(entry, history)
            )
        )
    }

    private suspend fun isCurrent(
        entryId: String,
        expectedFingerprint: String,
        modelVersion: String?
    ): Boolean {
        val currentEntries = entryRepository.observeAllForAnalysis().first()
        // False when the entry is gone or its id appears more than once, since singleOrNull yields
        // null in both cases.
        val current = currentEntries.singleOrNull { it.id == entryId } ?: return false
        return fingerprint(current, currentEntries, modelVersion) == expectedFingerprint
    }

    private fun fingerprint(
        entry: SynchronicityEntry,
        history: List<SynchronicityEntry>,
        readyModelVersion: String?
    ): String = CommonOccurrenceText.entryFingerprint(entry, history, config, readyModelVersion)

    /**
     * Accepts either fingerprint form, so a deterministic-only row still counts as current while a
     * model is ready.
     */
    internal fun isCurrentFingerprint(
        cachedFingerprint: String,
        entry: SynchronicityEntry,
        sourceHistoryVersion: String,
        readyModelVersion: String?
    ): Boolean {
        val current = CommonOccurrenceText.entryFingerprint(
            entry = entry,
            config = config,
            modelVersion = readyModelVersion,
            sourceHistoryVersion = sourceHistoryVersion
        )
        val deterministic = CommonOccurrenceText.entryFingerprint(
            entry = entry,
            config = config,
            modelVersion = null,
            sourceHistoryVersion = sourceHistoryVersion
        )
        return cachedFingerprint == current || cachedFingerprint == deterministic
    }

    /**
     * The digest input is the analyzer version followed, for each entry in id order, by the id,
     * the classification's storage key or an empty string, and the weight's raw bits. For example,
     * weights for ids b and a produce [version, a, keyA, bitsA, b, keyB, bitsB] whatever the map's
     * order. Raw bits keep the digest exact instead of depending on decimal formatting.
     */
    private fun candidateSourceVersion(
        weights: Map<String, CommonOccurrenceCandidateWeight>
    ): String = CommonOccurrenceText.stableDigest(
        listOf(config.analyzerVersion.toString()) + weights.toSortedMap().flatMap { (entryId, weight) ->
            listOf(
                entryId,
                weight.classification?.storageKey.orEmpty(),
                weight.value.toRawBits().toString()
            )
        }
    )

    /**
     * Null whenever there is no classifier or the state is anything but Ready.
     */
    internal fun readyVersion(state: SemanticServiceState): String? =
        semanticClassifier?.modelVersion?.takeIf { state == SemanticServiceState.Ready }

    /**
     * One entry due for deterministic reanalysis, carrying the deterministic fingerprint and
     * source history version computed from the snapshot.
     */
    private data class StaleEntry(
        val entry: SynchronicityEntry,
        val fingerprint: String,
        val sourceHistoryVersion: String
    )

    /**
     * fingerprint is null exactly when entry is null.
     */
    internal data class EntryAnalysisTarget(
        val entry: SynchronicityEntry?,
        val history: List<SynchronicityEntry>,
        val readyModelVersion: String?,
        val fingerprint: String?
    )

    private companion object {
        /**
         * Upper bound on batchSize, which also caps how many stripe locks one batch can hold.
         */
        const val MAXIMUM_BATCH_SIZE = 5
        const val ENTRY_MUTEX_COUNT = 64
        const val NEUTRAL_SOURCE_VERSION = "common-occurrence-neutral-v1"
    }
}
