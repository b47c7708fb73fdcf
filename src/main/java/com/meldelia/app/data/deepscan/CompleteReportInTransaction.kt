package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.DeepScanReportContent
import com.meldelia.app.core.analysis.deepscan.ReportStatus

internal suspend fun RoomDeepScanRepository.completeReportInTransaction(
    reportId: String,
    content: DeepScanReportContent
) {
    val entity = requireReport(reportId)
    // Completing an already complete report returns early, so a repeat is a no-op.
    if (entity.status == ReportStatus.COMPLETE) return
    require(entity.status == ReportStatus.RUNNING) { "Only a running report can complete" }
    // Encoding runs before any write, so a codec failure leaves billing and status untouched.
    val encoded = codec.encode(content)
    val supportIds = content.allSupportingEntryIds
    if (supportIds.isNotEmpty()) {
        val found = entryDao.getExistingIds(supportIds).toSet()
        // Every cited entry must still exist; otherwise completion throws before spending the
        // reservation.
        check(found == supportIds.toSet()) { "Report completion lost supporting entries" }
    }
    val now = clock.instant().toEpochMilli()
    val spent = billingDao.spendReservedOne(entity.entitlementId, now)
    check(spent == 1) { "Report completion lost its reservation guard" }
    val changed = reportDao.markComplete(
        reportId = reportId,
        expectedStatus = ReportStatus.RUNNING.storageKey,
        completedAt = now,
        geminiModel = entity.geminiModel,
        summary = content.summary,
        contentJson = encoded,
        updatedAt = now
    )
    check(changed == 1) { "Report completion lost its status guard" }
    requireReport(reportId)
}
