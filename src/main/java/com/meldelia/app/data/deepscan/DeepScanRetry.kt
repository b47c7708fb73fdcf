package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.ReportStatus
import kotlinx.coroutines.sync.withLock

internal suspend fun DeepScanCoordinator.retryDeepScan(reportId: String) {
    // The lock makes the status check, rebaseline and launch one step.
    operationMutex.withLock {
        checkOpen()
        val existing = reportRepository.getReport(reportId)
            ?: throw IllegalArgumentException("Deep Scan report was not found")
        // Retrying a complete or cancelled report does nothing and raises no error.
        if (existing.status == ReportStatus.COMPLETE || existing.status == ReportStatus.CANCELLED) return
        require(existing.status == ReportStatus.FAILED_RETRYABLE) {
            "Only a retryable Deep Scan report can be retried"
        }
        val entries = entryRepository.getAllForAnalysisSnapshot()
        require(entries.size >= 15) { "Deep Scan retry needs 15 entries" }
        val executionInput = buildExecutionInput(entries)
        // If the entries no longer match the report's input, the report is rebaselined to the new
        // fingerprint. Otherwise the stored report is reused.
        val report = if (existing.inputFingerprint == executionInput.reportInput.inputFingerprint) {
            existing
        } else {
            reportRepository.rebaseline(reportId, executionInput.reportInput)
            requireNotNull(reportRepository.getReport(reportId))
        }
        require(report.inputFingerprint == executionInput.reportInput.inputFingerprint)
        check(launchOwned(reportId = reportId, input = executionInput)) {
            "Deep Scan coordinator is closed"
        }
    }
}
