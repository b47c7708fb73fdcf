package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.ReportStatus
import kotlinx.coroutines.sync.withLock

internal suspend fun DeepScanCoordinator.cancelReport(reportId: String) {
    operationMutex.withLock {
        checkOpen()
        val report = reportRepository.getReport(reportId) ?: return
        when (report.status) {
            ReportStatus.QUEUED, ReportStatus.FAILED_RETRYABLE -> {
                // Only an owned operation for this same report is cancelled; another report's job
                // keeps running.
                val generation = synchronized(lifecycleLock) {
                    ownedOperation?.takeIf { it.reportId == reportId }
                }
                generation?.job?.cancel()
                reportRepository.cancel(reportId)
                clearOwnership(generation)
            }
            ReportStatus.COMPLETE, ReportStatus.CANCELLED -> Unit
            // A running report is never cancelled; this throws instead.
            ReportStatus.RUNNING -> error("A running Deep Scan cannot be cancelled")
        }
    }
}
