package com.meldelia.app.data.deepscan

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.DeepScanReportContent
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid

internal suspend fun RoomDeepScanRepository.completeReport(
    reportId: String,
    content: DeepScanReportContent
) {
    // Id format is checked before any database work; completion then runs as one transaction.
    requireCanonicalUuid(reportId)
    database.withTransaction { completeReportInTransaction(reportId, content) }
}
