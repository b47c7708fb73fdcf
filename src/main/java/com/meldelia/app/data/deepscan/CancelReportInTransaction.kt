package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.ReportStatus

internal suspend fun RoomDeepScanRepository.cancelReportInTransaction(reportId: String) {
    val entity = requireReport(reportId)
    // Cancelling an already cancelled report returns early, so a repeated cancel is a no-op.
    if (entity.status == ReportStatus.CANCELLED) return
    require(entity.status in RoomDeepScanRepository.CANCELLABLE_STATUSES) { "Only queued or retryable reports can be cancelled" }
    val now = clock.instant().toEpochMilli()
    val rebaselined = reportDao.rebaseline(
        reportId = reportId,
        expectedStatus = listOf(entity.status.storageKey),
        analysisStart = entity.analysisStart.toEpochMilli(),
        analysisEnd = entity.analysisEnd.toEpochMilli(),
        inputEntryCount = entity.inputEntryCount,
        inputFingerprint = entity.inputFingerprint,
        now = now
    )
    // Each guarded write must hit exactly one row. A failed check throws, which rolls back every
    // earlier write in this transaction.
    check(rebaselined == 1) { "Cancelled report compaction lost its status guard" }
    val released = billingDao.releaseReservedOne(entity.entitlementId, now)
    check(released == 1) { "Report cancellation lost its reservation guard" }
    val changed = reportDao.markCancelled(reportId, listOf(entity.status.storageKey), now)
    check(changed == 1) { "Report cancellation lost its status guard" }
    requireReport(reportId)
}
