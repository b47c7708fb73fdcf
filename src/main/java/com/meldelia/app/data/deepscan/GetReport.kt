package com.meldelia.app.data.deepscan

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid

private class GetReport(
    private val repository: RoomDeepScanRepository,
    private val reportId: String,
) {
    suspend operator fun invoke(): AnalysisReport? {
        // The id format is checked before any database work.
        requireCanonicalUuid(reportId)
        return repository.database.withTransaction {
            // Returns null when no report row exists for the id.
            repository.reportDao.getReport(reportId)?.let(repository.mapper::toDomain)
        }
    }
}
