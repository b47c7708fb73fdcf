package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.CreateReportResult
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The mutex makes the nonterminal-report check and report creation one step, so two concurrent
 * starts cannot both create a report.
 */
private suspend fun DeepScanCoordinator.startNewLocked(): StartDeepScanResult = operationMutex.withLock {
    checkOpen()
    var report: DeepScanReport? = null
    var launched = false
    try {
        val entries = entryRepository.getAllForAnalysisSnapshot()
        // The shortfall is reported, e.g. 12 entries gives NeedsEntries(3).
        if (entries.size < 15) {
            StartDeepScanResult.NeedsEntries(
                15 - entries.size
            )
        } else {
            // Only the current value is read; later emissions are ignored.
            val existing = reportRepository.observeNonterminalReport().first()
            if (existing != null) {
                StartDeepScanResult.ExistingReport(existing.id)
            } else {
                val execution = buildExecutionInput(entries)
                when (val created = reportRepository.createQueuedReport(execution.reportInput)) {
                    CreateReportResult.NoEntitlement -> StartDeepScanResult.NoEntitlement
                    is CreateReportResult.Created -> {
                        // Set before launching so the finally block can delete the report if
                        // launch fails or is cancelled.
                        report = created.report
                        launched = launchOwned(created.report.id, execution)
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
            withContext(NonCancellable) { reportRepository.deleteReport(queued.id) }
        }
    }
}
