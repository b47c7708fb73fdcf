/*
 * Shared helpers for attention analysis: the cancellation interval, a chronological entry
 * ordering, and the mapping from a rate ratio to a classification.
 */
@file:JvmName("AttentionEffectAnalyzerKt")

package com.meldelia.app.core.analysis.patterns

import kotlin.comparisons.compareBy

internal const val ATTENTION_CANCELLATION_CHECK_INTERVAL = 64

/**
 * Ties on eventAt are broken by entryId, so entries with equal timestamps still sort into one
 * fixed order.
 */
internal val ANALYSIS_ENTRY_CHRONOLOGY: Comparator<AnalysisEntry> =
    compareBy<AnalysisEntry> { it.sourceEntry.eventAt }.thenBy(AnalysisEntry::entryId)

internal fun classifyAttentionEffect(
    rateRatio: Double,
    policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production,
): AttentionEffectClassification {
    require(rateRatio.isFinite() && rateRatio >= 0.0) { "Attention rate ratio must be finite and nonnegative" }
    // Branches are tested top to bottom, and the first policy threshold that the ratio falls below
    // picks the class.
    return when {
        rateRatio < policy.attentionNoChangeLowerRatio -> AttentionEffectClassification.Decreased
        rateRatio < policy.attentionModestIncreaseRatio -> AttentionEffectClassification.NoDetectableChange
        rateRatio < policy.attentionSubstantialIncreaseRatio -> AttentionEffectClassification.ModestIncrease
        else -> AttentionEffectClassification.SubstantialIncrease
    }
}
