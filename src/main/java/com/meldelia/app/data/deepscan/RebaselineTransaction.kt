package com.meldelia.app.data.deepscan

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.DeepScanReportInput
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid

internal suspend fun RoomDeepScanRepository.rebaselineTransaction(
    reportId: String,
    input: DeepScanReportInput,
) {
    // The id is validated before the transaction opens, so a malformed id never starts one.
    requireCanonicalUuid(reportId)
    database.withTransaction { rebaselineReport(reportId, input) }
}
