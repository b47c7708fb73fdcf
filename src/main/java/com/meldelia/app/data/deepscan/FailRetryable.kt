package com.meldelia.app.data.deepscan

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid

private class FailRetryable(
    private val repository: RoomDeepScanRepository,
    private val reportId: String,
    private val failure: DeepScanFailure,
) {
    suspend operator fun invoke(): AnalysisReport {
        requireCanonicalUuid(reportId)
        return repository.database.withTransaction {
            val report = repository.requireReport(reportId)
            // Only RUNNING may move to retryable; this gives a clear error before the guarded
            // update.
            require(report.status == ReportStatus.RUNNING) {
                "Only a running report can become retryable"
            }
            val updated = repository.reportDao.markFailedRetryable(
                reportId = reportId,
                expectedStatus = ReportStatus.RUNNING.storageKey,
                failureReason = failure.storageKey,
                updatedAt = repository.clock.instant().toEpochMilli(),
            )
            // The update also filters on RUNNING, so a count other than 1 means the row changed
            // underneath; throwing aborts the transaction.
            check(updated == 1) { "Report failure lost its status guard" }
            // Re-read so the caller gets the stored row, not the stale copy.
            repository.requireReport(reportId)
        }
    }
}
