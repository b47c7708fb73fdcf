package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisContent
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRequest
import com.meldelia.app.core.analysis.semantic.SemanticCandidateRetriever
import com.meldelia.app.core.model.SynchronicityEntry

/**
 * Builds the analysis request for one entry, with capped free text and tags.
 */
class SemanticAnalysisRequestFactory(
    private val candidateRetriever: SemanticCandidateRetriever = SemanticCandidateRetriever(),
) {
    fun create(
        current: SynchronicityEntry,
        entries: List<SynchronicityEntry>,
        completedAnalyses: Map<String, SemanticAnalysisContent>,
    ): SemanticAnalysisRequest =
        SemanticAnalysisRequest(
            currentEntryId = current.id,
            currentTriggerEvent = current.triggerEvent,
            currentMatchingEvent = current.matchingEvent,
            currentEventType = current.type.storageKey,
            currentMatchingEventType = current.matchingType.storageKey,
            currentTimeGapCategory = current.timeGap.category.storageKey,
            currentCustomDurationMillis = current.timeGap.customDuration?.toMillis(),
            currentEntrySource = current.source.storageKey,
            currentTags = current.tags.take(10),
            currentNotesSummary = boundedContext(current),
            candidates = candidateRetriever.select(current, entries, completedAnalyses),
        )

    /**
     * Trimmed notes plus a fixed sentence standing in for any location. Returns null when both are
     * absent or blank. For example, "  hi " with a location gives "hi A location was recorded; raw
     * location omitted.".
     */
    private fun boundedContext(entry: SynchronicityEntry): String? {
        val parts = buildList {
            entry.notes?.trim()?.takeIf(String::isNotBlank)?.let(::add)
            if (entry.location != null) add("A location was recorded; raw location omitted.")
        }
        return parts.joinToString(" ")
            .takeCodePoints(MAX_CONTEXT_CODE_POINTS)
            .takeIf(String::isNotBlank)
    }

    private companion object {
        /**
         * Counted in code points, not chars.
         */
        const val MAX_CONTEXT_CODE_POINTS = 480
    }
}
