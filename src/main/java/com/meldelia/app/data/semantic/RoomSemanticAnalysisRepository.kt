/*
 * Keeps one stored semantic analysis per journal entry in step with the journal, and calls the
 * provider only when an entry's input fingerprint changed or a stored result must be redone. Every
 * read combines the journal flow with the analysis table and turns a COMPLETE record into STALE
 * when its fingerprint, contract version tags or metric versions no longer match what would be
 * built now. Writes go through analyze, which takes a striped mutex for the entry id, marks the
 * row PENDING and calls the provider. It then either stores the outcome or puts the earlier row
 * back if the input moved on meanwhile. Metric-only refreshes recompute the metric from stored
 * content and skip the provider.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisContent
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisProvenance
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisProvider
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRepository
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRequest
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.analysis.semantic.SemanticFailure
import com.meldelia.app.core.analysis.semantic.SemanticJournalAnalyzer
import com.meldelia.app.core.analysis.semantic.SemanticJournalSummary
import com.meldelia.app.core.analysis.semantic.SemanticMetricEngine
import com.meldelia.app.core.analysis.semantic.SemanticProviderOutcome
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.SemanticAnalysisDao
import com.meldelia.app.data.local.entity.SemanticAnalysisEntity
import com.meldelia.app.data.repository.EntryRepository
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The clock feeds attempt and analysis timestamps, and by default the metric engine too.
 * wordCommonness maps an entry's matchingEvent to a score, or null when it has none.
 */
class RoomSemanticAnalysisRepository(
    private val entryRepository: EntryRepository,
    internal val dao: SemanticAnalysisDao,
    private val provider: SemanticAnalysisProvider,
    private val wordCommonness: (String) -> Double?,
    private val clock: Clock = Clock.systemUTC(),
    private val requestFactory: SemanticAnalysisRequestFactory = SemanticAnalysisRequestFactory(),
    private val metricEngine: SemanticMetricEngine = SemanticMetricEngine(clock),
    private val journalAnalyzer: SemanticJournalAnalyzer = SemanticJournalAnalyzer(),
    private val analysisDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : SemanticAnalysisRepository {

    /**
     * Striped locks: an entry id always maps to the same mutex, so two analyses of one entry never
     * overlap. Unrelated ids that share a stripe also wait for each other.
     */
    private val mutexes = Array(MUTEX_COUNT) { Mutex() }

    override fun observeEntry(entryId: String): Flow<SemanticAnalysisRecord?> {
        require(entryId.isNotBlank())
        // Recomputes on every emission of either source. A journal edit can therefore turn a
        // record STALE without any table write.
        return combine(entryRepository.observeAllForAnalysis(), dao.observeAll()) { entries, rows ->
            val row = rows.singleOrNull { it.entryId == entryId }
            // A row the mapper cannot read is treated like no row at all.
            val record = row?.let { SemanticAnalysisMapper.toDomainOrNull(it) }
            record?.let { markStaleForCurrentInput(it, entries, rows) }
        }.flowOn(analysisDispatcher)
    }

    override fun observeAllAnalyses(): Flow<List<SemanticAnalysisRecord>> =
        combine(entryRepository.observeAllForAnalysis(), dao.observeAll()) { entries, rows ->
            rows.mapNotNull { SemanticAnalysisMapper.toDomainOrNull(it) }
                .map { markStaleForCurrentInput(it, entries, rows) }
        }
            .flowOn(analysisDispatcher)

    override suspend fun getCurrentAnalysesForEntries(
        entries: List<SynchronicityEntry>,
    ): List<SemanticAnalysisRecord> = withContext(analysisDispatcher) {
        // The set drops duplicate ids. The result follows journal order, not the order of the
        // argument.
        val selectedIds = entries.mapTo(LinkedHashSet()) { it.id }
        if (selectedIds.isEmpty()) return@withContext emptyList()
        // Takes one snapshot of the journal and the table, so every freshness check in this call
        // sees the same data.
        val journal = entryRepository.observeAllForAnalysis().first()
        val rows = dao.getAll()
        journal
            .filter { it.id in selectedIds }
            .mapNotNull { entry ->
                val row = rows.singleOrNull { it.entryId == entry.id } ?: return@mapNotNull null
                val record = SemanticAnalysisMapper.toDomainOrNull(row) ?: return@mapNotNull null
                // Fast path: a record counts as current only if it is COMPLETE, its contract tags
                // match, and its fingerprint equals the one rebuilt from this snapshot. Otherwise
                // markStaleForCurrentInput decides.
                val inputCurrent = record.status == SemanticAnalysisStatus.COMPLETE &&
                    !requiresGeminiContractRefresh(record) &&
                    record.inputFingerprint == buildCurrentInput(entry, journal, rows).fingerprint
                // Entries with no row or an unreadable row were dropped above, so only analysed
                // entries reach the status filter.
                entry to if (inputCurrent) record else markStaleForCurrentInput(record, journal, rows)
            }
            .filter { (_, record) -> record.status == SemanticAnalysisStatus.COMPLETE }
            .map { (entry, record) ->
                if (metricIsCurrent(record)) {
                    record
                } else {
                    // The row was found earlier in the same list, so the fallback to a stale copy
                    // is only a guard. refreshMetric needs the entity to keep its attempt
                    // bookkeeping.
                    val row = rows.singleOrNull { it.entryId == entry.id }
                        ?: return@map record.asStale()
                    // Writes the recomputed metric back to the table as a side effect of this
                    // read.
                    refreshMetric(record, entry, journal, row)
                }
            }
    }

    override fun observeJournalSummary(): Flow<SemanticJournalSummary> =
        combine(entryRepository.observeAllForAnalysis(), dao.observeAll()) { entries, rows ->
            val records = rows
                .mapNotNull { SemanticAnalysisMapper.toDomainOrNull(it) }
                .map { markStaleForCurrentInput(it, entries, rows) }
            // Every record is checked for staleness first, so the analyzer never counts outdated
            // results as current.
            journalAnalyzer.analyze(entries, records)
        }.flowOn(analysisDispatcher)

    override suspend fun analyze(
        entryId: String,
        force: Boolean,
    ): SemanticAnalysisRecord? {
        require(entryId.isNotBlank())
        // floorMod keeps the index in 0..31 even for negative hash codes. For example, a hash of
        // -5 gives 27, where plain % would give -5 and fail.
        val mutex = mutexes[Math.floorMod(entryId.hashCode(), mutexes.size)]
        return mutex.withLock { analyzeLocked(entryId, force) }
    }

    override suspend fun analyzeMissing(limit: Int): Int {
        // Caps one batch at 1..5 entries, so a single call makes at most five provider calls.
        require(limit in 1..MAX_LEGACY_BATCH)
        val entries = entryRepository.observeAllForAnalysis().first()
        val rows = dao.getAll().associateBy { it.entryId }
        val candidates = entries.mapNotNull { entry ->
            val row = rows[entry.id]
            val record = row?.let { SemanticAnalysisMapper.toDomainOrNull(it) }
            when {
                // No row, or one the mapper cannot read: a plain analyze runs, because there is no
                // matching stored fingerprint.
                record == null -> entry to false
                // Outdated contract tags change the fingerprint, so a plain analyze reruns the
                // provider without forcing.
                requiresGeminiContractRefresh(record) -> entry to false
                // Same fingerprint but an old metric: a plain analyze takes the refreshMetric path
                // and makes no provider call.
                record.status == SemanticAnalysisStatus.COMPLETE &&
                    !metricIsCurrent(record) -> entry to false
                // Forced, because a plain analyze would just hand back the stored PENDING row.
                record.status == SemanticAnalysisStatus.PENDING -> entry to true
                // UNAVAILABLE results are retried only while the provider reports Ready. FAILED,
                // STALE and current COMPLETE records are skipped.
                record.status == SemanticAnalysisStatus.UNAVAILABLE &&
                    provider.state.value is SemanticServiceState.Ready -> entry to true
                else -> null
            }
        }.take(limit)

        // Runs in sequence, and each call takes its own stripe lock.
        candidates.forEach { (entry, force) -> analyze(entry.id, force) }
        // Counts the entries attempted, not the ones that ended COMPLETE.
        return candidates.size
    }

    private suspend fun analyzeLocked(
        entryId: String,
        force: Boolean,
    ): SemanticAnalysisRecord? {
        val entries = entryRepository.observeAllForAnalysis().first()
        val entry = entries.singleOrNull { it.id == entryId } ?: return null
        val rows = dao.getAll()
        val current = buildCurrentInput(entry, entries, rows)
        val request = current.request
        val fingerprint = current.fingerprint
        val existing = rows.singleOrNull { it.entryId == entryId }
        val stored = existing?.let { SemanticAnalysisMapper.toDomainOrNull(it) }

        // Without force, an unchanged fingerprint reuses the stored result. STALE is missing from
        // TERMINAL_OR_ACTIVE_STATUSES, so a stored STALE row falls through and runs again.
        if (!force && stored?.inputFingerprint == fingerprint) {
            if (stored.status == SemanticAnalysisStatus.COMPLETE &&
                !metricIsCurrent(stored)
            ) {
                // existing is non-null here because stored was mapped from it.
                return refreshMetric(
                    record = stored,
                    entry = entry,
                    journal = entries,
                    previous = existing!!,
                )
            }
            if (stored.status in TERMINAL_OR_ACTIVE_STATUSES) return stored
        }

        val startedAt = Instant.now(clock)
        // The count grows on every real provider attempt. Metric refreshes keep it as it was.
        val nextAttempts = (existing?.attemptCount ?: 0) + 1
        val pending = SemanticAnalysisRecord(
            entryId = entry.id,
            status = SemanticAnalysisStatus.PENDING,
            inputFingerprint = fingerprint,
            content = null,
            provenance = null,
            metric = null,
            failure = null,
        )
        // Marks the entry as pending; the previous row is restored below if the
        // provider call is cancelled or the input changed in the meantime.
        dao.upsert(SemanticAnalysisMapper.toEntity(pending, nextAttempts, startedAt))

        val outcome = try {
            provider.analyze(request)
        } catch (exception: CancellationException) {
            withContext(NonCancellable) { restore(existing, entry.id) }
            throw exception
        }
        // Rebuilds the input after the provider call. The fingerprint includes other entries'
        // content hints, so an edit to this entry or a newly completed neighbour makes the result
        // outdated. It is then discarded and null returned.
        val latest = currentInput(entry.id)
        if (latest?.fingerprint != fingerprint) {
            // Also covers a deleted entry: latest is null, so restore deletes the row.
            restore(existing, entry.id); return null
        }

        // Success builds the metric from the fresh snapshot in latest, the same data the
        // fingerprint was just checked against.
        val record = when (outcome) {
            is SemanticProviderOutcome.Success -> completeRecord(
                entry = latest.entry,
                journal = latest.entries,
                fingerprint = fingerprint,
                content = outcome.content,
                modelVersion = outcome.modelVersion,
            )
            // Unavailable and Failure store no content, provenance or metric, only the status and
            // failure reason.
            SemanticProviderOutcome.Unavailable -> failureRecord(
                entryId = entry.id,
                fingerprint = fingerprint,
                status = SemanticAnalysisStatus.UNAVAILABLE,
                failure = SemanticFailure.SERVICE_UNAVAILABLE,
            )
            is SemanticProviderOutcome.Failure -> failureRecord(
                entryId = entry.id,
                fingerprint = fingerprint,
                status = SemanticAnalysisStatus.FAILED,
                failure = outcome.failure,
            )
        }
        // Stores the outcome with the PENDING write's attempt count and start time, so lastAttempt
        // marks when the provider call began.
        dao.upsert(SemanticAnalysisMapper.toEntity(record, nextAttempts, startedAt))
        return record
    }

    private fun buildCurrentInput(
        entry: SynchronicityEntry,
        entries: List<SynchronicityEntry>,
        rows: List<SemanticAnalysisEntity>,
    ): CurrentSemanticInput {
        // Hints are the stored content of every other entry whose row maps to a record with
        // content. This entry's own row is left out, so its PENDING or old result never feeds its
        // own request.
        val completeHints = rows
            .asSequence()
            .filterNot { it.entryId == entry.id }
            .mapNotNull { row ->
                SemanticAnalysisMapper.toDomainOrNull(row)?.content?.let { row.entryId to it }
            }
            .toMap()
        val request = requestFactory.create(entry, entries, completeHints)
        // The fingerprint covers the request and three version tags. Changing any tag makes every
        // stored fingerprint mismatch, and all results go STALE.
        val fingerprint = SemanticAnalysisFingerprint.calculate(
            request,
            "meldelia_gemini_prompt_v2",
            "meldelia_gemini_schema_v2",
            "gemini-3.5-flash-lite:meldelia-structured-semantic-v1",
        )
        return CurrentSemanticInput(entry, entries, request, fingerprint)
    }

    /**
     * Returns null when the entry is no longer in the journal.
     */
    private suspend fun currentInput(entryId: String): CurrentSemanticInput? {
        val entries = entryRepository.observeAllForAnalysis().first()
        val entry = entries.singleOrNull { it.id == entryId } ?: return null
        val rows = dao.getAll()
        return buildCurrentInput(entry, entries, rows)
    }

    private fun completeRecord(
        entry: SynchronicityEntry,
        journal: List<SynchronicityEntry>,
        fingerprint: String,
        content: SemanticAnalysisContent,
        modelVersion: String,
    ): SemanticAnalysisRecord {
        // analyzedAt is the finish time, while the row's attempt time stays the start time.
        val analyzedAt = Instant.now(clock)
        return SemanticAnalysisRecord(
            entryId = entry.id,
            status = SemanticAnalysisStatus.COMPLETE,
            inputFingerprint = fingerprint,
            content = content,
            provenance = SemanticAnalysisProvenance(
                analysisVersion = "meldelia_gemini_analysis_v1",
                promptVersion = "meldelia_gemini_prompt_v2",
                schemaVersion = "meldelia_gemini_schema_v2",
                model = modelVersion,
                analyzedAt = analyzedAt,
            ),
            metric = metricEngine.calculate(
                entry,
                content,
                wordCommonness(entry.matchingEvent),
                journal,
            ),
            failure = null,
        )
    }

    private suspend fun refreshMetric(
        record: SemanticAnalysisRecord,
        entry: SynchronicityEntry,
        journal: List<SynchronicityEntry>,
        previous: SemanticAnalysisEntity,
    ): SemanticAnalysisRecord {
        // Callers pass only COMPLETE records. A record without content would throw
        // IllegalArgumentException here.
        val content = requireNotNull(record.content)
        val refreshed = record.copy(
            metric = metricEngine.calculate(
                entry,
                content,
                wordCommonness(entry.matchingEvent),
                journal,
            ),
        )
        // Reuses the previous attempt count and time, so a metric refresh does not look like a
        // provider attempt.
        dao.upsert(
            SemanticAnalysisMapper.toEntity(
                refreshed,
                previous.attemptCount,
                Instant.ofEpochMilli(previous.lastAttemptAtEpochMs),
            ),
        )
        return refreshed
    }

    private fun metricIsCurrent(record: SemanticAnalysisRecord): Boolean {
        // A missing metric always counts as outdated.
        val metric = record.metric ?: return false
        return metric.metricEngineVersion == "meldelia_metrics_v1" &&
            metric.commonnessEngineVersion == "word_frequency_100k_v1"
    }

    /**
     * Only COMPLETE records are checked. A COMPLETE record with no provenance always needs a
     * refresh.
     */
    private fun requiresGeminiContractRefresh(record: SemanticAnalysisRecord): Boolean =
        record.status == SemanticAnalysisStatus.COMPLETE &&
            (record.provenance?.let {
                it.analysisVersion != "meldelia_gemini_analysis_v1" ||
                    it.promptVersion != "meldelia_gemini_prompt_v2" ||
                    it.schemaVersion != "meldelia_gemini_schema_v2" ||
                    it.model != "gemini-3.5-flash-lite:meldelia-structured-semantic-v1"
            } ?: true)

    private fun markStaleForContract(record: SemanticAnalysisRecord): SemanticAnalysisRecord = when {
        requiresGeminiContractRefresh(record) || (
            record.status == SemanticAnalysisStatus.COMPLETE && !metricIsCurrent(record)
        ) -> record.asStale()
        else -> record
    }

    /**
     * internal, not private, so code elsewhere in the module can call it. It checks the contract
     * and metric first, then the input fingerprint.
     */
    internal fun markStaleForCurrentInput(
        record: SemanticAnalysisRecord,
        entries: List<SynchronicityEntry>,
        rows: List<SemanticAnalysisEntity>,
    ): SemanticAnalysisRecord {
        val contractChecked = markStaleForContract(record)
        // PENDING, FAILED, UNAVAILABLE and STALE records pass through unchanged. Only COMPLETE
        // ones are compared with the current input.
        if (contractChecked.status != SemanticAnalysisStatus.COMPLETE) return contractChecked
        val entry = entries.singleOrNull { it.id == record.entryId }
            ?: return contractChecked.asStale()
        val current = buildCurrentInput(entry, entries, rows)
        return if (record.inputFingerprint == current.fingerprint) {
            contractChecked
        } else {
            contractChecked.asStale()
        }
    }

    private fun failureRecord(
        entryId: String,
        fingerprint: String,
        status: SemanticAnalysisStatus,
        failure: SemanticFailure,
    ) = SemanticAnalysisRecord(
        entryId = entryId,
        status = status,
        inputFingerprint = fingerprint,
        content = null,
        provenance = null,
        metric = null,
        failure = failure,
    )

    private suspend fun restore(
        previous: SemanticAnalysisEntity?,
        entryId: String,
    ) {
        // The earlier row is put back only if one existed and the entry still exists. Otherwise
        // the row is deleted, so the placeholder PENDING row never outlives the call.
        if (previous != null && entryRepository.get(entryId) != null) {
            dao.upsert(previous)
        } else {
            dao.deleteByEntryId(entryId)
        }
    }

    private fun SemanticAnalysisRecord.asStale(): SemanticAnalysisRecord =
        copy(status = SemanticAnalysisStatus.STALE)

    private companion object {
        // Number of lock stripes in mutexes.
        const val MUTEX_COUNT: Int = 32
        const val MAX_LEGACY_BATCH: Int = 5
        // Statuses that a non-forced analyze with an unchanged fingerprint returns as they are.
        val TERMINAL_OR_ACTIVE_STATUSES = setOf(
            SemanticAnalysisStatus.COMPLETE,
            SemanticAnalysisStatus.PENDING,
            SemanticAnalysisStatus.FAILED,
            SemanticAnalysisStatus.UNAVAILABLE,
        )
    }

    /**
     * Holds one snapshot together, so a completed record is built from the same entries its
     * fingerprint came from.
     */
    private data class CurrentSemanticInput(
        val entry: SynchronicityEntry,
        val entries: List<SynchronicityEntry>,
        val request: SemanticAnalysisRequest,
        val fingerprint: String,
    )
}
