/*
 * Rates how common a text's words are using lexicon scores for its content tokens. The
 * lower-quartile score becomes the value, and the share of tokens the lexicon knows becomes the
 * confidence.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import kotlin.math.ceil
import kotlin.math.min

internal class WordCommonnessAnalyzer(
    private val lexicon: WordFrequencyLexicon
) {
    fun analyze(text: String): ComponentScore {
        val tokens = CommonOccurrenceText.contentTokens(text)
        if (tokens.isEmpty()) return ComponentScore.Unavailable
        val scores = tokens.mapNotNull(::lookup)
        if (scores.isEmpty()) return ComponentScore.Unavailable
        // With 5 scored tokens, ceil(1.25) is 2, so the second-lowest score is chosen.
        val lowerQuartileRank = ceil(scores.size * LOWER_QUARTILE).toInt().coerceAtLeast(1)
        val commonness = scores.sorted()[lowerQuartileRank - 1]
        val evidence = scores.size.toDouble() / tokens.size
        // A single known token caps confidence at 0.75, even when it is the only token.
        val confidence = if (scores.size == 1) min(evidence, SINGLE_TOKEN_CONFIDENCE_CAP) else evidence
        return ComponentScore(commonness, confidence)
    }

    private fun lookup(token: String): Double? =
        CommonOccurrenceText.lookupCandidates(token).firstNotNullOfOrNull(lexicon::score)

    private companion object {
        const val LOWER_QUARTILE = 0.25
        const val SINGLE_TOKEN_CONFIDENCE_CAP = 0.75
    }
}
