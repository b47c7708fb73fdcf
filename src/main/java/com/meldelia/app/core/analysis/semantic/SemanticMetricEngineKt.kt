/*
 * Maps the semantic enums and entry sources onto 0–100 scores and blends them with weightedScore,
 * which SemanticMetricEngine uses for its exposure and expectedness scores. UNKNOWN levels map to
 * a neutral 50, while an Unspecified time gap maps to null so that weightedScore leaves the term
 * out. Each mapping is an exhaustive when expression, so adding a constant stops compilation until
 * that constant is given a score.
 */
@file:JvmName("SemanticMetricEngineKt")

package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.TimeGapCategory

// Terms with a null value are left out and the remaining weights are renormalized.
internal fun weightedScore(vararg terms: Pair<Double, Number?>): Double {
    // Only nulls are removed; a zero value stays in and still carries its weight.
    val activeTerms = terms.filter { it.second != null }
    val totalWeight = activeTerms.sumOf { it.first }
    // This throws IllegalArgumentException when every value is null. The engine always passes some
    // non-null enum scores, so its calls never reach it.
    require(totalWeight > 0.0) { "Weighted score requires at least one active term" }
    // Example: weights 0.6 and 0.4 with values 50 and null give 0.6 × 50 / 0.6 = 50, not 30.
    return activeTerms.sumOf { (weight, value) -> weight * requireNotNull(value).toDouble() } / totalWeight
}

internal fun SemanticSimilarity.getScore(): Int =
    when (this) {
        SemanticSimilarity.VERY_LOW -> 0
        SemanticSimilarity.LOW -> 25
        SemanticSimilarity.MODERATE,
        SemanticSimilarity.UNKNOWN -> 50
        SemanticSimilarity.HIGH -> 75
        SemanticSimilarity.VERY_HIGH -> 100
    }

internal fun Specificity.getScore(): Int =
    when (this) {
        Specificity.VERY_BROAD -> 0
        Specificity.BROAD -> 25
        Specificity.MODERATE,
        Specificity.UNKNOWN -> 50
        Specificity.SPECIFIC -> 75
        Specificity.VERY_SPECIFIC -> 100
    }

/**
 * Unlike the other levels, this scale is uneven and bottoms out at 10 for RARE. UNKNOWN sits at
 * 50, between UNCOMMON and MODERATE.
 */
internal fun LanguageCommonnessClass.getScore(): Int =
    when (this) {
        LanguageCommonnessClass.VERY_COMMON -> 100
        LanguageCommonnessClass.COMMON -> 80
        LanguageCommonnessClass.MODERATE -> 55
        LanguageCommonnessClass.UNCOMMON -> 30
        LanguageCommonnessClass.RARE -> 10
        LanguageCommonnessClass.UNKNOWN -> 50
    }

internal fun ThemeBreadth.getScore(): Int =
    when (this) {
        ThemeBreadth.VERY_NARROW -> 0
        ThemeBreadth.NARROW -> 25
        ThemeBreadth.MODERATE,
        ThemeBreadth.UNKNOWN -> 50
        ThemeBreadth.BROAD -> 75
        ThemeBreadth.VERY_BROAD -> 100
    }

internal fun OrdinalLevel.getScore(): Int =
    when (this) {
        OrdinalLevel.VERY_LOW -> 0
        OrdinalLevel.LOW -> 25
        OrdinalLevel.MODERATE,
        OrdinalLevel.UNKNOWN -> 50
        OrdinalLevel.HIGH -> 75
        OrdinalLevel.VERY_HIGH -> 100
    }

/**
 * Broadcast and online sources score highest and Thought lowest, so an entry seen on Tv gets far
 * more exposure opportunity than one that arose as a thought.
 */
internal fun SynchronicitySource.getOpportunityScore(): Int =
    when (this) {
        SynchronicitySource.Tv,
        SynchronicitySource.Radio,
        SynchronicitySource.Internet,
        SynchronicitySource.Music -> 90
        SynchronicitySource.Conversation,
        SynchronicitySource.Book -> 55
        SynchronicitySource.PhysicalWorld -> 45
        SynchronicitySource.Other -> 40
        SynchronicitySource.Thought -> 10
    }

/**
 * The engine keeps the higher of this score and the entry source's score, so a listed mass-media
 * exposure (95) outranks even a Tv entry source (90).
 */
internal fun ExposureSource.getOpportunityScore(): Int =
    when (this) {
        ExposureSource.TV,
        ExposureSource.RADIO,
        ExposureSource.SOCIAL_MEDIA,
        ExposureSource.INTERNET,
        ExposureSource.MUSIC,
        ExposureSource.PODCAST,
        ExposureSource.NEWS,
        ExposureSource.ADVERTISING -> 95
        ExposureSource.CONVERSATION,
        ExposureSource.WORK,
        ExposureSource.DRIVING,
        ExposureSource.HOME,
        ExposureSource.OUTDOORS,
        ExposureSource.TEXT_MESSAGE -> 70
        ExposureSource.OTHER,
        ExposureSource.UNKNOWN -> 40
    }

/**
 * Longer gaps score higher. Custom gets a neutral 50, and Unspecified gets null so that its term
 * is dropped.
 */
internal fun TimeGapCategory.getOpportunityScore(): Int? =
    when (this) {
        TimeGapCategory.SameMoment -> 0
        TimeGapCategory.UnderOneSecond -> 5
        TimeGapCategory.OneToFiveSeconds -> 15
        TimeGapCategory.FiveToThirtySeconds -> 35
        TimeGapCategory.ThirtySecondsToTwoMinutes -> 60
        TimeGapCategory.SeveralMinutes -> 80
        TimeGapCategory.Custom -> 50
        TimeGapCategory.Unspecified -> null
    }

/**
 * Expectedness reuses the same scale, so a SameMoment gap (0) pulls expectedness down just as it
 * pulls exposure opportunity down.
 */
internal fun TimeGapCategory.getExpectednessScore(): Int? = getOpportunityScore()
