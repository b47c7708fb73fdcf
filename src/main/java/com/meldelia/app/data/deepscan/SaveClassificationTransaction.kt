package com.meldelia.app.data.deepscan

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.DeepScanClassificationSet
import com.meldelia.app.core.analysis.deepscan.requireBoundedText
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid

internal suspend fun RoomDeepScanRepository.saveClassificationTransaction(
    reportId: String,
    modelVersion: String,
    classification: DeepScanClassificationSet,
): AnalysisReport {
    requireCanonicalUuid(reportId)
    requireBoundedText(modelVersion, "Gemini model", 160)
    // Validation and encoding run outside the transaction, so a bad id, an overlong model name or
    // an encoding failure never opens one.
    val encoded = codec.encodeClassification(classification)
    return database.withTransaction {
        saveClassificationReport(reportId, encoded, modelVersion)
    }
}
