package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.AnalysisReport

private class MarkRunning(
    private val repository: RoomDeepScanRepository,
    private val reportId: String,
) {
    suspend operator fun invoke(): AnalysisReport {
        val report = repository.requireReport(reportId)
        require(report.status in RoomDeepScanRepository.STARTABLE_STATUSES) {
            "Report cannot start from its current state"
        }
        val timestamp = repository.clock.instant().toEpochMilli()
        // The expected status is the one just read, so a concurrent change makes this update zero
        // rows.
        val updated = repository.reportDao.markRunning(
            reportId = reportId,
            expectedStatus = listOf(report.status.storageKey),
            startedAt = timestamp,
            updatedAt = timestamp,
        )
        check(updated == 1) { "Report start lost its status guard" }
        // Re-read to return the stored state with the new timestamps.
        return repository.requireReport(reportId)
    }
}
