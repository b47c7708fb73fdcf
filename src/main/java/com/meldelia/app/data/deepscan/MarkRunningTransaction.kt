package com.meldelia.app.data.deepscan

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid

internal suspend fun RoomDeepScanRepository.markRunningTransaction(reportId: String): AnalysisReport {
    reportId.requireCanonicalUuid()
    // Room commits only if markRunningInTransaction returns, and rolls the whole update back if it
    // throws.
    return database.withTransaction {
        markRunningInTransaction(reportId)
    }
}
