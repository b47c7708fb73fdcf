package com.meldelia.app.data.deepscan

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid

/**
 * Id is checked first; all cancel steps then commit or roll back together.
 */
internal suspend fun RoomDeepScanRepository.cancelReport(reportId: String) {
    requireCanonicalUuid(reportId)
    database.withTransaction { cancelReportInTransaction(reportId) }
}
