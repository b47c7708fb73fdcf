/*
 * Builds a DataSpotlightRequest from one entry and its completed semantic analysis, throwing
 * IllegalArgumentException unless the analysis and its metric both carry the entry's id.
 */
package com.meldelia.app.data.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRequest
import com.meldelia.app.core.model.SynchronicityEntry

class DataSpotlightRequestFactory {

    fun create(
        entry: SynchronicityEntry,
        analysis: SemanticAnalysisRecord
    ): DataSpotlightRequest {
        require(entry.id == analysis.entryId)
        require(analysis.status == SemanticAnalysisStatus.COMPLETE)
        val metric = analysis.metric
        require(metric?.entryId == entry.id)
        // Tags are cut to the first 10. Notes are trimmed, become null when blank, then are capped
        // at 480 code points. A null content or metric makes requireNotNull throw.
        return DataSpotlightRequest(
            triggerText = entry.triggerEvent,
            matchingText = entry.matchingEvent,
            triggerTypeKey = entry.type.storageKey,
            matchingTypeKey = entry.matchingType.storageKey,
            timeGapKey = entry.timeGap.category.storageKey,
            customTimeGapMillis = entry.timeGap.customDuration?.toMillis(),
            sourceKey = entry.source.storageKey,
            tags = entry.tags.take(10),
            context = entry.notes?.trim()
                ?.takeIf(String::isNotBlank)
                ?.takeCodePoints(MAX_CONTEXT_CODE_POINTS),
            structuredAnalysis = requireNotNull(analysis.content),
            deterministicMetrics = requireNotNull(analysis.metric)
        )
    }

    private companion object {
        private const val MAX_CONTEXT_CODE_POINTS = 480
    }
}
