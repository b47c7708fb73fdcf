/*
 * Ranks a journal's other entries by how closely they relate to one current entry and returns at
 * most maxCandidates of them in a trimmed form. Each candidate scores 6 for a shared analysed
 * theme, 4 for a shared tag, 2 for a shared word in the trigger or matching text, and 1 for the
 * same source. Themes come only from completedAnalyses, keyed by entry id. Candidates scoring zero
 * are dropped. The rest are ordered by score, then newest eventAt, then id ascending, so the order
 * is deterministic.
 */
package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.SynchronicityEntry
import java.util.Locale

class SemanticCandidateRetriever(
    private val maxCandidates: Int = 12,
) {
    init {
        // Any value outside 1..12, such as 0 or 13, throws IllegalArgumentException at
        // construction.
        require(maxCandidates in 1..12)
    }

    fun select(
        current: SynchronicityEntry,
        entries: List<SynchronicityEntry>,
        completedAnalyses: Map<String, SemanticAnalysisContent>,
    ): List<SemanticCandidateEntry> {
        // If the current entry has no completed analysis, this set is empty, so no candidate can
        // earn the theme score.
        val currentThemes = completedAnalyses[current.id].normalizedThemes()
        val currentTags = current.tags.normalizedValues()
        val currentTokens = tokens("${current.triggerEvent} ${current.matchingEvent}")

        // Each part of the score is all or nothing, so the maximum is 13. For example, a shared
        // tag plus the same source gives 4 + 1 = 5, which outranks a shared word plus the same
        // source at 2 + 1 = 3.
        return entries
            .asSequence()
            .filterNot { it.id == current.id }
            .map { candidate ->
                val themeScore = if (
                    currentThemes.intersect(completedAnalyses[candidate.id].normalizedThemes()).isNotEmpty()
                ) 6 else 0
                val tagScore = if (
                    currentTags.intersect(candidate.tags.normalizedValues()).isNotEmpty()
                ) 4 else 0
                val tokenScore = if (
                    currentTokens.intersect(tokens("${candidate.triggerEvent} ${candidate.matchingEvent}")).isNotEmpty()
                ) 2 else 0
                val sourceScore = if (candidate.source == current.source) 1 else 0
                RankedCandidate(
                    entry = candidate,
                    score = themeScore + tagScore + tokenScore + sourceScore,
                )
            }
            .filter { it.score > 0 }
            .sortedWith(
                compareByDescending<RankedCandidate> { it.score }
                    .thenByDescending { it.entry.eventAt }
                    .thenBy { it.entry.id },
            )
            .take(maxCandidates)
            .map { ranked ->
                SemanticCandidateEntry(
                    entryId = ranked.entry.id,
                    triggerText = ranked.entry.triggerEvent.takeCodePoints(MAX_CANDIDATE_TEXT_CODE_POINTS),
                    matchingText = ranked.entry.matchingEvent.takeCodePoints(MAX_CANDIDATE_TEXT_CODE_POINTS),
                    sourceKey = ranked.entry.source.storageKey,
                    canonicalThemes = completedAnalyses[ranked.entry.id]?.canonicalThemes.orEmpty(),
                )
            }
            .toList()
    }

    /**
     * The receiver may be null, so an entry without an analysis yields an empty set instead of
     * failing.
     */
    private fun SemanticAnalysisContent?.normalizedThemes(): Set<String> =
        this?.canonicalThemes.orEmpty().mapTo(linkedSetOf()) { normalizedSemanticText(it) }

    /**
     * Tags are only trimmed and lowercased in the root locale, while themes go through
     * normalizedSemanticText.
     */
    private fun List<String>.normalizedValues(): Set<String> =
        mapTo(linkedSetOf()) { it.trim().lowercase(Locale.ROOT) }

    /**
     * Splits on anything that is not a letter or digit and keeps runs of at least three UTF-16
     * chars, so "a cat!" yields only "cat".
     */
    private fun tokens(value: String): Set<String> =
        TOKEN_REGEX.findAll(value.lowercase(Locale.ROOT))
            .map { it.value }
            .filter { it.length >= MIN_TOKEN_LENGTH }
            .toCollection(linkedSetOf())

    private data class RankedCandidate(
        val entry: SynchronicityEntry,
        val score: Int,
    )

    private companion object {
        const val MIN_TOKEN_LENGTH = 3
        const val MAX_CANDIDATE_TEXT_CODE_POINTS = 240
        val TOKEN_REGEX = Regex("[\\p{L}\\p{N}]+")
    }
}

/**
 * Cuts by code points, not chars, so a surrogate pair is never split. A 300-code-point text keeps
 * its first 240 code points.
 */
private fun String.takeCodePoints(maximum: Int): String {
    val characterCount = codePointCount(0, length)
    return if (characterCount <= maximum) this else substring(0, offsetByCodePoints(0, maximum))
}
