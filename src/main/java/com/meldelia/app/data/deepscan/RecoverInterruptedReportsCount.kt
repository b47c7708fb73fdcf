package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.ReportStatus

/**
 * Returns the DAO's count, passing RUNNING as the status to recover and INTERRUPTED as the failure
 * code.
 */
internal suspend fun RoomDeepScanRepository.recoverInterruptedReportsCount(): Int =
    reportDao.recoverInterruptedReports(
        runningStatus = ReportStatus.RUNNING.storageKey,
        interruptedCode = DeepScanFailure.INTERRUPTED.storageKey,
        nowUtcMillis = clock.instant().toEpochMilli(),
    )
