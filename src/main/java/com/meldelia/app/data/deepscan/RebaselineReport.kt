package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.DeepScanReportInput
import com.meldelia.app.core.analysis.deepscan.ReportStatus

internal suspend fun RoomDeepScanRepository.rebaselineReport(
    reportId: String,
    input: DeepScanReportInput,
) {
    val report = requireReport(reportId)
    require(report.status == ReportStatus.FAILED_RETRYABLE) {
        "Only a retryable report can be rebaselined"
    }
    // An unchanged fingerprint makes rebaselining a no-op, leaving the report's current failure
    // code in place.
    if (report.inputFingerprint == input.inputFingerprint) return
    val now = clock.instant().toEpochMilli()
    val updated = reportDao.rebaseline(
        id = reportId,
        expectedStatuses = listOf(ReportStatus.FAILED_RETRYABLE.storageKey),
        analysisStartUtcMillis = input.analysisStart.toEpochMilli(),
        analysisEndUtcMillis = input.analysisEnd.toEpochMilli(),
        inputEntryCount = input.inputEntryCount,
        newFingerprint = input.inputFingerprint,
        nowUtcMillis = now,
    )
    // The DAO updates only rows still in FAILED_RETRYABLE, so zero rows means the status changed
    // after the check above.
    check(updated == 1) { "Report rebaseline lost its status guard" }
    // The report stays retryable, now flagged as having changed input.
    val failed = reportDao.markFailedRetryable(
        id = reportId,
        expectedStatus = ReportStatus.FAILED_RETRYABLE.storageKey,
        failureCode = DeepScanFailure.INPUT_CHANGED.storageKey,
        nowUtcMillis = now,
    )
    check(failed == 1) { "Input-change marker lost its status guard" }
    // Fails if the report vanished before the transaction commits.
    requireReport(reportId)
}
