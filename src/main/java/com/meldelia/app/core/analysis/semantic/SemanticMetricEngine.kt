/*
 * Turns one entry's semantic analysis content into a SemanticMetricResult with a 0–100 match
 * strength, an expectedness band, an exposure opportunity band and a commonness class. calculate
 * first settles the commonness class, then computes one exposure opportunity score. That score
 * sets its own band and also feeds the expectedness score, so the two bands move together. Enum
 * levels become numbers through the getScore helpers and are blended by weightedScore, and the
 * injected clock stamps calculatedAt.
 */
package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.SynchronicityEntry
import java.time.Clock
import java.time.Instant
import kotlin.math.roundToInt

/**
 * Passing in a Clock lets tests fix calculatedAt; by default it is system UTC time.
 */
class SemanticMetricEngine(
    private val clock: Clock = Clock.systemUTC()
) {
    fun calculate(
        entry: SynchronicityEntry,
        content: SemanticAnalysisContent,
        localCommonnessValue: Double?,
        history: List<SynchronicityEntry>
    ): SemanticMetricResult {
        // A local value is clamped to 0..1 before banding, so 1.3 counts as 1.0 and gives
        // VERY_COMMON. A null value falls back to content.languageCommonnessClass.
        val localCommonnessClass = localCommonnessValue
            ?.coerceIn(0.0, 1.0)
            ?.let(::commonnessClass)
            ?: content.languageCommonnessClass
        // This is null for an Unspecified gap, which makes weightedScore drop the time term from
        // expectedness.
        val timeGapScore = entry.timeGap.category.getExpectednessScore()
        val exposureOpportunityScore = exposureOpportunityScore(entry, content, history)

        // Match strength weights similarity 0.6, match specificity 0.25 and trigger specificity
        // 0.15. For example, scores of 75, 75 and 50 give 45 + 18.75 + 7.5 = 71.25, which rounds
        // to 71.
        return SemanticMetricResult(
            entryId = entry.id,
            matchStrength = (
                content.semanticSimilarity.getScore() * 0.6 +
                    content.matchSpecificity.getScore() * 0.25 +
                    content.triggerSpecificity.getScore() * 0.15
                ).roundToInt().coerceIn(0, 100),
            expectedness = expectedness(
                content = content,
                commonness = localCommonnessClass,
                exposureOpportunityScore = exposureOpportunityScore,
                timeGapScore = timeGapScore
            ),
            exposureOpportunity = exposureOpportunity(exposureOpportunityScore),
            commonnessClass = localCommonnessClass,
            metricEngineVersion = "meldelia_metrics_v1",
            commonnessEngineVersion = "word_frequency_100k_v1",
            calculatedAt = Instant.now(clock)
        )
    }

    /**
     * Checks run from the top down and each bound is inclusive, so 0.65 is COMMON and 0.2499 is
     * RARE.
     */
    private fun commonnessClass(value: Double): LanguageCommonnessClass =
        when {
            value >= 0.80 -> LanguageCommonnessClass.VERY_COMMON
            value >= 0.65 -> LanguageCommonnessClass.COMMON
            value >= 0.45 -> LanguageCommonnessClass.MODERATE
            value >= 0.25 -> LanguageCommonnessClass.UNCOMMON
            else -> LanguageCommonnessClass.RARE
        }

    private fun exposureOpportunityScore(
        entry: SynchronicityEntry,
        content: SemanticAnalysisContent,
        history: List<SynchronicityEntry>
    ): Double {
        // The list always holds the entry source's score, so max() never sees an empty list. An
        // empty exposureSources list simply leaves the entry source as the only candidate.
        val exposureSourceScore = listOfNotNull(
            entry.source.getOpportunityScore(),
            content.exposureSources.maxOfOrNull(ExposureSource::getOpportunityScore)
        ).max()
        // Only other entries (different id) with the same source count, so including the entry
        // itself in history does not trigger recurrence. The result is all or nothing: 100 or 0.
        val recurrenceScore = if (
            history.any { it.id != entry.id && it.source == entry.source }
        ) {
            100
        } else {
            0
        }
        // Example: a Tv source (90), no exposure sources, SeveralMinutes (80), and breadth and
        // flexibility at 50 each, with no recurrence, give 49.5 + 16 + 5 + 5 + 0 = 75.5. An
        // Unspecified gap drops its 0.20 weight, and the sum is divided by 0.80 instead.
        return weightedScore(
            0.55 to exposureSourceScore,
            0.20 to entry.timeGap.category.getOpportunityScore(),
            0.10 to content.themeBreadth.getScore(),
            0.10 to content.interpretationFlexibility.getScore(),
            0.05 to recurrenceScore
        )
    }

    private fun expectedness(
        content: SemanticAnalysisContent,
        commonness: LanguageCommonnessClass,
        exposureOpportunityScore: Double,
        timeGapScore: Int?
    ): Expectedness {
        // The weights sum to 1.0. A higher exposure opportunity raises the score, so heavy
        // exposure makes a match read as more expected.
        val score = weightedScore(
            0.20 to content.baseRateClass.getScore(),
            0.15 to content.contextPredictability.getScore(),
            0.15 to commonness.getScore(),
            0.10 to content.themeBreadth.getScore(),
            0.10 to content.interpretationFlexibility.getScore(),
            0.20 to exposureOpportunityScore,
            0.10 to timeGapScore
        )
        // Higher scores mean more expected, and each bound is inclusive, so exactly 45.0 is
        // MODERATELY_UNUSUAL.
        return when {
            score >= 80.0 -> Expectedness.VERY_EXPECTED
            score >= 65.0 -> Expectedness.EXPECTED
            score >= 45.0 -> Expectedness.MODERATELY_UNUSUAL
            score >= 25.0 -> Expectedness.UNUSUAL
            else -> Expectedness.HIGHLY_UNUSUAL
        }
    }

    /**
     * Upper bounds are exclusive, so 75.5 from the example above is HIGH and exactly 80.0 is
     * VERY_HIGH.
     */
    private fun exposureOpportunity(score: Double): ExposureOpportunity =
        when {
            score < 35.0 -> ExposureOpportunity.LOW
            score < 60.0 -> ExposureOpportunity.MODERATE
            score < 80.0 -> ExposureOpportunity.HIGH
            else -> ExposureOpportunity.VERY_HIGH
        }
}
