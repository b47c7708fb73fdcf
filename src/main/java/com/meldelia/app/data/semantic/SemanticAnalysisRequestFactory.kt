/*
 * Builds the request sent for semantic analysis of one entry by copying its texts and the storage
 * keys of its enums. It also attaches a bounded free-text context and the candidates chosen by the
 * retriever from the other entries and their completed analyses. Tags are cut to the first ten.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisContent
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRequest
import com.meldelia.app.core.analysis.semantic.SemanticCandidateRetriever
import com.meldelia.app.core.model.SynchronicityEntry

class SemanticAnalysisRequestFactory(
    private val candidateRetriever: SemanticCandidateRetriever = SemanticCandidateRetriever(),
) {
    fun create(
        current: SynchronicityEntry,
        entries: List<SynchronicityEntry>,
        completedAnalyses: Map<String, SemanticAnalysisContent>,
    ): SemanticAnalysisRequest =
        SemanticAnalysisRequest(
            entryId = current.id,
            triggerText = current.triggerEvent,
            matchingText = current.matchingEvent,
            triggerTypeKey = current.type.storageKey,
            matchingTypeKey = current.matchingType.storageKey,
            timeGapKey = current.timeGap.category.storageKey,
            customTimeGapMillis = current.timeGap.customDuration?.toMillis(),
            sourceKey = current.source.storageKey,
            tags = current.tags.take(10),
            context = boundedContext(current),
            candidates = candidateRetriever.select(current, entries, completedAnalyses),
        )

    private fun boundedContext(entry: SynchronicityEntry): String? {
        val parts = buildList {
            // Notes are trimmed, and blank notes are dropped entirely.
            entry.notes?.trim()?.takeIf(String::isNotBlank)?.let(::add)
            // Only the fact that a location exists is passed on, never its value.
            if (entry.location != null) add("A location was recorded; raw location omitted.")
        }
        // Example: notes that are null plus a location give the single fixed sentence, while blank
        // notes and no location give an empty join, and that empty result becomes null.
        return parts.joinToString(" ")
            .takeCodePoints(MAX_CONTEXT_CODE_POINTS)
            .takeIf(String::isNotBlank)
    }

    private companion object {
        /**
         * Counted in code points, not UTF-16 chars.
         */
        const val MAX_CONTEXT_CODE_POINTS = 480
    }
}
