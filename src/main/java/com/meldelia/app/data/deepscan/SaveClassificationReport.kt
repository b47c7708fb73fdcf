package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.ReportStatus

internal suspend fun RoomDeepScanRepository.saveClassificationReport(
    reportId: String,
    encoded: String,
    modelVersion: String,
): AnalysisReport {
    val report = requireReport(reportId)
    require(report.status == ReportStatus.RUNNING) {
        "Classification can only be saved for a running report"
    }
    val updated = reportDao.saveClassification(
        id = reportId,
        expectedStatus = ReportStatus.RUNNING.storageKey,
        classificationJson = encoded,
        geminiModelVersion = modelVersion,
        nowUtcMillis = clock.instant().toEpochMilli(),
    )
    // The update matches only RUNNING rows, so a status change after the require above yields zero
    // rows.
    check(updated == 1) { "Classification write lost its status guard" }
    // Re-read so the caller receives the stored row with the saved classification.
    return requireReport(reportId)
}
