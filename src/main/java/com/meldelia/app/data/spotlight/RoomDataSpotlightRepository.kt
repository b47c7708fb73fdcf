/*
 * Keeps one current Data Spotlight row in the database and regenerates its statement through the
 * provider when the stored row no longer matches the entries and semantic analyses it was built
 * from. A row counts as current only while the fingerprint it stored equals a fingerprint
 * recomputed from live data, so observers and generation apply the same check. Generation runs
 * under a mutex. It writes a PENDING row, calls the provider, checks the fingerprint again, and
 * only then stores the outcome. If the inputs changed or the call failed, it restores the earlier
 * row or deletes it.
 */
package com.meldelia.app.data.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRepository
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.analysis.semantic.SemanticFailure
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.core.analysis.spotlight.DataSpotlightCandidate
import com.meldelia.app.core.analysis.spotlight.DataSpotlightCandidateSelector
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProvenance
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProvider
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProviderOutcome
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRecord
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRepository
import com.meldelia.app.core.analysis.spotlight.DataSpotlightStatus
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.DataSpotlightDao
import com.meldelia.app.data.local.entity.DataSpotlightEntity
import com.meldelia.app.data.repository.EntryRepository
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Data Spotlight persistence, eligibility, and coherent generation.
 *
 * One mutex-guarded generation spans selection, input read, fingerprint calculation,
 * and write.
 */
class RoomDataSpotlightRepository(
    private val entryRepository: EntryRepository,
    private val semanticAnalysisRepository: SemanticAnalysisRepository,
    private val dao: DataSpotlightDao,
    private val provider: DataSpotlightProvider,
    private val clock: Clock = Clock.systemUTC(),
    private val candidateSelector: DataSpotlightCandidateSelector = DataSpotlightCandidateSelector(),
    private val requestFactory: DataSpotlightRequestFactory = DataSpotlightRequestFactory(),
    private val promptBuilder: DataSpotlightPromptBuilder = DataSpotlightPromptBuilder(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : DataSpotlightRepository {
    /**
     * Serializes whole generate calls so that two generations cannot interleave their pending,
     * result and restore writes; observe does not take this lock.
     */
    private val mutex = Mutex()
    override val serviceState: StateFlow<SemanticServiceState> = provider.state

    /**
     * Re-evaluates whenever the stored row, the entries or the analyses emit, and yields null when
     * the row cannot be mapped or its fingerprint no longer matches the live inputs.
     */
    override fun observe(): Flow<DataSpotlightRecord?> = combine(
        dao.observeCurrent(),
        entryRepository.observeAllForAnalysis(),
        semanticAnalysisRepository.observeAllAnalyses()
    ) { entity, entries, records ->
        entity?.let(DataSpotlightMapper::toDomainOrNull)
            ?.takeIf { isCurrent(entity, entries, records) }
    }.flowOn(dispatcher)

    /**
     * Reads one snapshot of entries and analyses and uses it for both the eligibility decision and
     * candidate selection.
     */
    override suspend fun generate(force: Boolean): DataSpotlightRecord? = withContext(dispatcher) {
        mutex.withLock {
            val entries = entryRepository.observeAllForAnalysis().first()
            val records = semanticAnalysisRepository.observeAllAnalyses().first()
            val previous = dao.getCurrent()
            val previousRecord = previous?.let(DataSpotlightMapper::toDomainOrNull)
            val previousIsCurrent = previous != null && isCurrent(previous, entries, records)
            // The stored result is reused only when it is not forced, finished rather than
            // PENDING, and still current; anything else goes on to generate.
            if (!force && previousRecord != null && previousRecord.status != DataSpotlightStatus.PENDING && previousIsCurrent) {
                return@withLock previousRecord
            }
            // An unforced, still-current PENDING row resumes with its own source entry, while
            // other cases ask the selector; the previous source id is passed only when force is
            // true, otherwise null.
            val pendingCandidate = if (!force && previousRecord?.status == DataSpotlightStatus.PENDING && previousIsCurrent) {
                currentCandidate(previousRecord.sourceEntryId, entries, records)
            } else {
                candidateSelector.select(entries, records, previousRecord?.sourceEntryId.takeIf { force })
            }
            // With no candidate, a stale row is deleted and null returned, while a still-current
            // row is left untouched.
            val candidate = pendingCandidate ?: run {
                if (previous != null && !previousIsCurrent) dao.deleteCurrent()
                return@withLock null
            }

            val request = requestFactory.create(candidate.entry, candidate.analysis)
            // The fingerprint covers the candidate, the built request and the prompt builder, so a
            // change in any of them makes stored rows non-current.
            val fingerprint = DataSpotlightFingerprint.calculate(candidate, request, promptBuilder)
            val attemptedAt = Instant.now(clock)
            // The count carries on from whatever row was stored, even one for a different entry; a
            // previous count of 2 gives 3, and no row gives 1.
            val attemptCount = (previous?.attemptCount ?: 0) + 1
            val pending = DataSpotlightRecord(candidate.entry.id, DataSpotlightStatus.PENDING, fingerprint, null, null, null)
            try {
                // The PENDING row is written before the provider call, so observers can see that
                // generation is in progress.
                dao.upsert(DataSpotlightMapper.toEntity(pending, attemptCount, attemptedAt))
                val outcome = try {
                    provider.generate(request)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    DataSpotlightProviderOutcome.Failure(SemanticFailure.SERVICE_FAILURE)
                }
                // Inputs changed while the provider was running; the result is stale.
                if (currentFingerprint(candidate.entry.id) != fingerprint) {
                    // The earlier row goes back only if it is still valid; otherwise the PENDING
                    // row is removed.
                    restore(previous)
                    return@withLock null
                }
                val record = when (outcome) {
                    is DataSpotlightProviderOutcome.Success -> DataSpotlightRecord(
                        candidate.entry.id,
                        DataSpotlightStatus.COMPLETE,
                        fingerprint,
                        outcome.statement,
                        DataSpotlightProvenance(
                            "meldelia_data_spotlight_prompt_v2",
                            "meldelia_data_spotlight_schema_v2",
                            outcome.modelVersion,
                            Instant.now(clock)
                        ),
                        null
                    )
                    // Unavailable carries no failure of its own, so it is recorded as UNAVAILABLE
                    // with SERVICE_UNAVAILABLE.
                    DataSpotlightProviderOutcome.Unavailable -> failureRecord(
                        candidate.entry.id, fingerprint, DataSpotlightStatus.UNAVAILABLE, SemanticFailure.SERVICE_UNAVAILABLE
                    )
                    is DataSpotlightProviderOutcome.Failure -> failureRecord(
                        candidate.entry.id, fingerprint, DataSpotlightStatus.FAILED, outcome.failure
                    )
                }
                // The final row keeps the attempt count and timestamp of the PENDING row it
                // replaces.
                dao.upsert(DataSpotlightMapper.toEntity(record, attemptCount, attemptedAt))
                record
            } catch (cancellation: CancellationException) {
                // NonCancellable lets the suspending reads and writes in restore finish even
                // though this coroutine was cancelled.
                withContext(NonCancellable) { restore(previous) }
                throw cancellation
            } catch (failure: Exception) {
                withContext(NonCancellable) { restore(previous) }
                throw failure
            }
        }
    }

    /**
     * Failure and unavailable records carry the fingerprint and failure reason but no statement or
     * provenance.
     */
    private fun failureRecord(
        sourceEntryId: String,
        fingerprint: String,
        status: DataSpotlightStatus,
        failure: SemanticFailure
    ): DataSpotlightRecord = DataSpotlightRecord(sourceEntryId, status, fingerprint, null, null, failure)

    /**
     * Takes a fresh snapshot rather than reusing the one generate started with, so edits made
     * during the provider call are detected; null means no eligible candidate exists now.
     */
    private suspend fun currentFingerprint(sourceEntryId: String): String? {
        val entries = entryRepository.observeAllForAnalysis().first()
        val records = semanticAnalysisRepository.observeAllAnalyses().first()
        val candidate = currentCandidate(sourceEntryId, entries, records) ?: return null
        val request = requestFactory.create(candidate.entry, candidate.analysis)
        return DataSpotlightFingerprint.calculate(candidate, request, promptBuilder)
    }

    /**
     * When there was no previous row, this deletes the PENDING row written for the new attempt.
     */
    private suspend fun restore(previous: DataSpotlightEntity?) {
        if (previous != null && currentFingerprint(previous.sourceEntryId) == previous.inputFingerprint) dao.upsert(previous)
        else dao.deleteCurrent()
    }

    /**
     * False when the source entry or its completed analysis is gone, even before fingerprints are
     * compared.
     */
    private fun isCurrent(
        entity: DataSpotlightEntity,
        entries: List<SynchronicityEntry>,
        records: List<SemanticAnalysisRecord>
    ): Boolean {
        val candidate = currentCandidate(entity.sourceEntryId, entries, records) ?: return false
        val request = requestFactory.create(candidate.entry, candidate.analysis)
        return entity.inputFingerprint == DataSpotlightFingerprint.calculate(candidate, request, promptBuilder)
    }

    private fun currentCandidate(
        sourceEntryId: String,
        entries: List<SynchronicityEntry>,
        records: List<SemanticAnalysisRecord>
    ): DataSpotlightCandidate? {
        // singleOrNull returns null for both a missing id and a duplicated id, so either case
        // makes the row ineligible.
        val entry = entries.singleOrNull { it.id == sourceEntryId } ?: return null
        // Only an analysis with COMPLETE status qualifies; any other status yields no candidate.
        val analysis = records.singleOrNull { record -> record.entryId == sourceEntryId }
            ?.takeIf { it.status == SemanticAnalysisStatus.COMPLETE } ?: return null
        // An exception from the candidate constructor is treated the same as having no candidate.
        return runCatching { DataSpotlightCandidate(entry, analysis) }.getOrNull()
    }
}
