/*
 * Runs Deep Scan reports end to end: it checks the journal has enough entries, takes a consistent
 * snapshot of the entries with their pattern and semantic analyses, stores a queued report, then
 * runs one background job that asks the provider to classify and then explain before assembling
 * and completing the report. Public calls first wait for a one-time recovery of interrupted
 * reports, and they end with a cancellation if close happens while they wait. Report state changes
 * go through operationMutex, while lifecycleLock guards the started, closed and owned-job fields.
 * Failure paths mark the report cancelled or retryable, and a job cancelled before its report is
 * marked running cancels the queued report.
 */
package com.meldelia.app.data.deepscan

import android.util.Log

import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.CreateReportResult
import com.meldelia.app.core.analysis.deepscan.DeepScanCandidateEngine
import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.DeepScanFingerprint
import com.meldelia.app.core.analysis.deepscan.DeepScanProvider
import com.meldelia.app.core.analysis.deepscan.DeepScanProviderOutcome
import com.meldelia.app.core.analysis.deepscan.DeepScanReportAssembler
import com.meldelia.app.core.analysis.deepscan.DeepScanReportInput
import com.meldelia.app.core.analysis.deepscan.DeepScanRepository
import com.meldelia.app.core.analysis.deepscan.DeepScanRequest
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository
import com.meldelia.app.core.analysis.patterns.PatternsSnapshot
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRepository
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.repository.EntryRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * beforeOwnedJobStart runs while lifecycleLock is held, just before the owned job is launched, and
 * defaults to doing nothing.
 */
class DeepScanCoordinator(
    private val entryRepository: EntryRepository,
    private val semanticAnalysisRepository: SemanticAnalysisRepository,
    private val patternsAnalysisRepository: PatternsAnalysisRepository,
    private val reportRepository: DeepScanRepository,
    private val candidateEngine: DeepScanCandidateEngine,
    private val provider: DeepScanProvider,
    private val assembler: DeepScanReportAssembler,
    private val dispatcher: CoroutineDispatcher,
    private val beforeOwnedJobStart: () -> Unit = {},
) : AutoCloseable {
    // The SupervisorJob keeps one failed child from cancelling the scope, so later jobs can still
    // launch until close cancels everything.
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(supervisorJob + dispatcher)
    // Serialises every read-then-write on reportRepository: recovery, start, retry, cancel and
    // each state change made by the running job.
    private val operationMutex = Mutex()
    // Completed once by the recovery coroutine; awaitRecovery suspends on it before any public
    // operation goes ahead.
    private val recoveryComplete = CompletableDeferred<Unit>()
    // Completed by close so whileOpen can abandon work that is still waiting.
    private val closeSignal = CompletableDeferred<Unit>()
    private val lifecycleLock = Any()
    // started, closed and ownedOperation are only read or written while lifecycleLock is held.
    private var started = false
    private var closed = false
    // Holds the single job that owns a report; launchOwned refuses to start a second one while
    // this is set.
    private var ownedOperation: OwnedOperation? = null

    fun start() {
        // The flag check makes start idempotent, and it does nothing after close, so recovery is
        // launched at most once.
        synchronized(lifecycleLock) {
            if (started || closed) return
            started = true
        }
        scope.launch {
            try {
                // Recovery holds operationMutex, so no start, retry or cancel can touch reports
                // until it has finished.
                operationMutex.withLock {
                    reportRepository.recoverInterruptedReports()
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown rather than logged as a recovery failure.
                throw failure
            } catch (failure: Throwable) {
                logError("Deep Scan recovery failed", failure)
            } finally {
                // The deferred is completed in finally, so a recovery that fails still lets
                // waiting operations continue.
                recoveryComplete.complete(Unit)
            }
        }
    }

    // Each public call switches to the coordinator's dispatcher, waits for recovery, then runs its
    // body through whileOpen so that close can interrupt it.
    suspend fun startNew(): StartDeepScanResult = withContext(dispatcher) {
        awaitRecovery()
        whileOpen { startNewWhileOpen() }
    }

    suspend fun retry(reportId: String) {
        withContext(dispatcher) {
            awaitRecovery()
            whileOpen { retryWhileOpen(reportId) }
        }
    }

    suspend fun cancel(reportId: String) {
        withContext(dispatcher) {
            awaitRecovery()
            whileOpen { cancelWhileOpen(reportId) }
        }
    }

    // The whole decision runs under operationMutex, so two concurrent calls cannot both see no
    // existing report and each create one.
    private suspend fun startNewWhileOpen(): StartDeepScanResult = operationMutex.withLock {
        checkOpen()
        var report: AnalysisReport? = null
        var launched = false
        try {
            val entries = entryRepository.getAllForAnalysisSnapshot()
            // A journal with fewer than 15 entries gets NeedsEntries with the shortfall; for
            // example 12 entries gives NeedsEntries(3).
            if (entries.size < 15) {
                StartDeepScanResult.NeedsEntries(
                    15 - entries.size
                )
            } else {
                // A queued, running or otherwise non-terminal report is returned as ExistingReport
                // instead of creating a second report.
                val existing = reportRepository.observeNonterminalReport().first()
                if (existing != null) {
                    StartDeepScanResult.ExistingReport(existing.id)
                } else {
                    val execution = buildExecutionInput(entries)
                    when (val created = reportRepository.createQueuedReport(execution.reportInput)) {
                        CreateReportResult.NoEntitlement -> StartDeepScanResult.NoEntitlement
                        is CreateReportResult.Created -> {
                            // Set before launching so the finally block can cancel the report if
                            // launch fails or is cancelled.
                            report = created.report
                            launched = launchOwned(created.report.id, execution)
                            // A false result means close happened during launch, which is turned
                            // into an exception so the finally block cancels the queued report.
                            if (!launched) throw IllegalStateException("Deep Scan coordinator is closed")
                            StartDeepScanResult.Started(created.report.id)
                        }
                    }
                }
            }
        } finally {
            // A queued report that never got launched is cleaned up, even when cancelled.
            val queued = report
            if (queued != null && !launched) {
                // NonCancellable lets this cleanup finish even when the caller's coroutine is
                // already cancelled.
                withContext(NonCancellable) { reportRepository.cancel(queued.id) }
            }
        }
    }

    private suspend fun retryWhileOpen(reportId: String) {
        operationMutex.withLock {
            checkOpen()
            val existing = reportRepository.getReport(reportId)
                ?: throw IllegalArgumentException("Deep Scan report was not found")
            // Retrying a complete or cancelled report returns quietly; any other status except
            // FAILED_RETRYABLE is rejected with IllegalArgumentException.
            if (existing.status == ReportStatus.COMPLETE || existing.status == ReportStatus.CANCELLED) return
            require(existing.status == ReportStatus.FAILED_RETRYABLE) {
                "Only a retryable Deep Scan report can be retried"
            }
            val entries = entryRepository.getAllForAnalysisSnapshot()
            require(entries.size >= 15) { "Deep Scan retry needs 15 entries" }
            val executionInput = buildExecutionInput(entries)
            // When the fingerprint of the fresh snapshot differs from the stored one, the report
            // is rebaselined on the new input and read back, so the stored report and the launched
            // job always use the same input.
            val report = if (existing.inputFingerprint == executionInput.reportInput.inputFingerprint) {
                existing
            } else {
                reportRepository.rebaseline(reportId, executionInput.reportInput)
                requireNotNull(reportRepository.getReport(reportId))
            }
            require(report.inputFingerprint == executionInput.reportInput.inputFingerprint)
            check(launchOwned(reportId = reportId, executionInput = executionInput)) {
                "Deep Scan coordinator is closed"
            }
        }
    }

    private suspend fun cancelWhileOpen(reportId: String) {
        operationMutex.withLock {
            checkOpen()
            // An unknown report id is ignored rather than treated as an error.
            val report = reportRepository.getReport(reportId) ?: return
            when (report.status) {
                ReportStatus.QUEUED, ReportStatus.FAILED_RETRYABLE -> {
                    // The owned job is looked up only if it belongs to this report, so cancelling
                    // one report never stops another report's job.
                    val generation = synchronized(lifecycleLock) {
                        ownedOperation?.takeIf { it.reportId == reportId }
                    }
                    // The job is cancelled before the repository write, and ownership is cleared
                    // afterwards so no new launch can start in between.
                    generation?.job?.cancel()
                    reportRepository.cancel(reportId)
                    generation?.let(::clearOwnership)
                }
                ReportStatus.COMPLETE, ReportStatus.CANCELLED -> Unit
                // Reports already marked RUNNING cannot be cancelled through this call and raise
                // IllegalStateException.
                ReportStatus.RUNNING -> error("A running Deep Scan cannot be cancelled")
            }
        }
    }

    override fun close() {
        // Setting closed and completing closeSignal under the same lock means any later checkOpen
        // or launchOwned sees the closed state.
        synchronized(lifecycleLock) {
            if (closed) return
            closed = true
            closeSignal.complete(Unit)
        }
        // Cancelling the scope stops the recovery coroutine and any owned job; their cancellation
        // handlers then run cleanup under NonCancellable.
        scope.cancel()
    }

    // Reads analyses for an entry list, then reads the entries again; if they are unchanged the
    // snapshot is consistent, otherwise it retries with the newer list.
    private suspend fun buildExecutionInput(
        initialEntries: List<SynchronicityEntry>,
    ): ExecutionInput {
        var entries = initialEntries
        // With MAX_SNAPSHOT_ATTEMPTS of 3, a journal that keeps changing between the first read
        // and the third reread ends in IllegalStateException.
        repeat(MAX_SNAPSHOT_ATTEMPTS) {
            checkOpen()
            // The 15-entry minimum is checked again on each attempt, because entries may have been
            // deleted since the previous read.
            require(entries.size >= 15) { "Deep Scan needs 15 stable entries" }
            val patterns = patternsAnalysisRepository.getSnapshotForEntries(entries)
            val semantics = semanticAnalysisRepository.getCurrentAnalysesForEntries(entries)
            val current = entryRepository.getAllForAnalysisSnapshot()
            // List equality compares entries element by element, so an edited entry counts as a
            // change, not only an added or removed one.
            if (current == entries) return executionInput(entries, patterns, semantics)
            entries = current
        }
        throw IllegalStateException("Journal entries changed during Deep Scan preparation")
    }

    private suspend fun executionInput(
        entries: List<SynchronicityEntry>,
        patterns: PatternsSnapshot,
        semantics: List<SemanticAnalysisRecord>,
    ): ExecutionInput {
        // The candidate engine's request supplies the analysis window and entry count, and the
        // fingerprint covers the entries, both analyses and the request, so any change to the
        // input gives a different fingerprint.
        val input = candidateEngine.build(entries, patterns, semantics)
        return ExecutionInput(
            request = input,
            reportInput = DeepScanReportInput(
                analysisStart = input.analysisStart,
                analysisEnd = input.analysisEnd,
                inputEntryCount = input.entryCount,
                inputFingerprint = DeepScanFingerprint.calculate(entries, patterns, semantics, input),
                analysisVersion = "meldelia_deep_scan_analysis_v1",
                discoveryVersion = "meldelia_deep_scan_candidates_v1",
            ),
        )
    }

    // Returns true when the job was launched, returns false when the coordinator closed during
    // beforeOwnedJobStart, and throws if it was already closed or another job is owned.
    private fun launchOwned(
        reportId: String,
        executionInput: ExecutionInput,
    ): Boolean {
        val operation = OwnedOperation(reportId)
        synchronized(lifecycleLock) {
            if (closed) throw IllegalStateException("Deep Scan coordinator is closed")
            if (ownedOperation != null) throw IllegalStateException("A Deep Scan job is already running")
            ownedOperation = operation
            try {
                beforeOwnedJobStart()
                // synchronized is reentrant for the same thread, so this recheck catches a close
                // made by beforeOwnedJobStart itself.
                if (closed) {
                    clearOwnershipLocked(operation)
                    return false
                }
                // UNDISPATCHED runs execute at once up to its first suspension; because the caller
                // still holds operationMutex, execute suspends at its own withLock until the
                // caller's operation has finished.
                operation.job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        execute(reportId, executionInput, operation)
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Throwable) {
                        failUnexpected(reportId, failure, operation)
                    } finally {
                        // Clearing ownership in finally covers every exit path;
                        // clearOwnershipLocked compares identity, so extra clears from inner paths
                        // do no harm.
                        withContext(NonCancellable) { clearOwnership(operation) }
                    }
                }
                return true
            } catch (failure: Throwable) {
                // If launching threw, any job already created is cancelled and ownership is
                // released before the exception is rethrown.
                operation.job?.cancel()
                clearOwnershipLocked(operation)
                throw failure
            }
        }
    }

    private suspend fun execute(
        reportId: String,
        executionInput: ExecutionInput,
        operation: OwnedOperation,
    ) {
        var running = false
        try {
            // Under the lock the report is checked again, because a cancel may have run between
            // launch and this point; complete or cancelled reports end the job without changes.
            val report = operationMutex.withLock {
                val existing = requireNotNull(reportRepository.getReport(reportId))
                if (existing.status == ReportStatus.COMPLETE || existing.status == ReportStatus.CANCELLED) {
                    clearOwnership(operation)
                    return
                }
                require(existing.status == ReportStatus.QUEUED || existing.status == ReportStatus.FAILED_RETRYABLE)
                require(existing.inputFingerprint == executionInput.reportInput.inputFingerprint)
                reportRepository.markRunning(reportId)
                // Set only after markRunning succeeds, so the cancellation handler knows whether
                // the report is still only queued.
                running = true
                existing
            }

            // A classification already stored, for example from an earlier attempt whose
            // explanation step failed, is reused and the classify call is skipped.
            val classification = when (val stored = report.classification) {
                null -> when (val outcome = provider.classify(executionInput.request)) {
                    DeepScanProviderOutcome.Unavailable -> {
                        failRetryable(reportId, DeepScanFailure.SERVICE_UNAVAILABLE, operation); return
                    }
                    is DeepScanProviderOutcome.Failure -> {
                        failRetryable(reportId, outcome.failure, operation); return
                    }
                    is DeepScanProviderOutcome.Success ->
                        outcome.value.also {
                            // The classification is saved before explanation, so if explanation
                            // fails a later retry can reuse it.
                            reportRepository.saveClassification(reportId, it, outcome.modelVersion)
                        }
                }
                else -> stored
            }

            val explanationRequest = assembler.explanationRequest(executionInput.request, classification)
            val explanations = when (val outcome = provider.explain(explanationRequest)) {
                DeepScanProviderOutcome.Unavailable -> {
                    failRetryable(reportId, DeepScanFailure.SERVICE_UNAVAILABLE, operation); return
                }
                is DeepScanProviderOutcome.Failure -> {
                    failRetryable(reportId, outcome.failure, operation); return
                }
                is DeepScanProviderOutcome.Success -> outcome.value
            }
            val content = assembler.assemble(executionInput.request, classification, explanations)

            // Completion and ownership release happen together under the lock, so a start or
            // cancel never sees a completed report that is still owned.
            operationMutex.withLock {
                reportRepository.complete(reportId, content)
                clearOwnership(operation)
            }
        } catch (failure: CancellationException) {
            // A job cancelled before markRunning cancels its queued report; once running, the
            // report is left as it is.
            cleanupCancelledBeforeRunning(reportId, running, operation)
            throw failure
        }
    }

    private suspend fun failRetryable(
        reportId: String,
        failure: DeepScanFailure,
        operation: OwnedOperation,
    ) {
        operationMutex.withLock {
            reportRepository.failRetryable(reportId, failure)
            clearOwnership(operation)
        }
    }

    private suspend fun failUnexpected(
        reportId: String,
        cause: Throwable,
        operation: OwnedOperation,
    ) {
        logError("Deep Scan execution failed", cause)
        // NonCancellable makes sure the failure state is written even if the scope is being
        // cancelled at the same moment.
        withContext(NonCancellable) {
            operationMutex.withLock {
                try {
                    // If reading the report fails, the status is treated as unknown and the null
                    // branch cleans it up.
                    val report = try {
                        reportRepository.getReport(reportId)
                    } catch (failure: Throwable) {
                        logError("Deep Scan failure-state read failed", failure)
                        null
                    }
                    // A queued report is cancelled, a running one becomes retryable with a STORAGE
                    // failure, an unreadable one goes through cleanupUnknownReportState, and
                    // reports already retryable or terminal are left unchanged.
                    when (report?.status) {
                        ReportStatus.QUEUED -> reportRepository.cancel(reportId)
                        ReportStatus.RUNNING -> reportRepository.failRetryable(
                            reportId,
                            DeepScanFailure.STORAGE,
                        )
                        null -> cleanupUnknownReportState(reportId)
                        ReportStatus.FAILED_RETRYABLE,
                        ReportStatus.COMPLETE,
                        ReportStatus.CANCELLED,
                        -> Unit
                    }
                } catch (failure: Throwable) {
                    logError("Deep Scan failure persistence failed", failure)
                } finally {
                    // Ownership is released even when persisting the failure throws, so a later
                    // start is not blocked.
                    clearOwnership(operation)
                }
            }
        }
    }

    private suspend fun cleanupCancelledBeforeRunning(
        reportId: String,
        running: Boolean,
        operation: OwnedOperation,
    ) {
        if (running) return
        withContext(NonCancellable) {
            operationMutex.withLock {
                cancelQueuedIfPresent(reportId)
                clearOwnership(operation)
            }
        }
    }

    // When the status read fails, the report is cancelled anyway as a fallback, and each failure
    // is logged rather than thrown.
    private suspend fun cancelQueuedIfPresent(reportId: String) {
        try {
            if (reportRepository.getReport(reportId)?.status == ReportStatus.QUEUED) {
                reportRepository.cancel(reportId)
            }
        } catch (failure: Throwable) {
            logError("Queued Deep Scan cleanup failed", failure)
            try {
                reportRepository.cancel(reportId)
            } catch (cleanupFailure: Throwable) {
                logError("Queued Deep Scan cancellation fallback failed", cleanupFailure)
            }
        }
    }

    // Tries to cancel first, then falls back to a retryable STORAGE failure, and only logs if both
    // writes fail.
    private suspend fun cleanupUnknownReportState(reportId: String) {
        try {
            reportRepository.cancel(reportId)
        } catch (_: Throwable) {
            try {
                reportRepository.failRetryable(reportId, DeepScanFailure.STORAGE)
            } catch (cleanupFailure: Throwable) {
                logError("Unknown Deep Scan state cleanup failed", cleanupFailure)
            }
        }
    }

    private fun clearOwnership(operation: OwnedOperation) {
        synchronized(lifecycleLock) { clearOwnershipLocked(operation) }
    }

    private fun clearOwnershipLocked(operation: OwnedOperation) {
        // Only the matching operation is cleared, so a late cleanup from an older job cannot
        // release a newer job's ownership.
        if (ownedOperation === operation) ownedOperation = null
    }

    private suspend fun awaitRecovery() {
        checkOpen()
        // start() is called here so that any public operation begins recovery if no one has
        // started it yet.
        start()
        whileOpen { recoveryComplete.await() }
    }

    // Runs the operation in a child coroutine and waits for whichever comes first, its result or
    // the close signal; on close the child is cancelled and the caller gets a
    // CancellationException.
    private suspend fun <T> whileOpen(operation: suspend () -> T): T = coroutineScope {
        checkOpen()
        // UNDISPATCHED starts the operation at once in the caller's thread, so it runs up to its
        // first suspension before the select begins.
        val task = async(start = CoroutineStart.UNDISPATCHED) { operation() }
        select {
            task.onAwait { it }
            closeSignal.onAwait {
                task.cancel()
                throw CancellationException()
            }
        }
    }

    private fun checkOpen() {
        if (synchronized(lifecycleLock) { closed }) {
            throw IllegalStateException("Deep Scan coordinator is closed")
        }
    }

    // Any RuntimeException from logging is swallowed, so error-handling paths that log still
    // finish their cleanup.
    private fun logError(message: String, cause: Throwable) {
        try {
            Log.e(LOG_TAG, message, cause)
        } catch (_: RuntimeException) {
            // Logging failures are ignored.
        }
    }

    private data class ExecutionInput(
        val request: DeepScanRequest,
        val reportInput: DeepScanReportInput,
    )

    // job is set only after launch returns, so it can be null while ownership is already held
    // during beforeOwnedJobStart.
    private class OwnedOperation(
        val reportId: String,
        var job: Job? = null,
    )

    private companion object {
        const val LOG_TAG = "DeepScanCoordinator"
        const val MAX_SNAPSHOT_ATTEMPTS = 3
    }
}
