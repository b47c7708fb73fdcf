/*
 * Groups ordered emotion steps with waking feelings, and both lists default to empty.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamEmotionalProgression(
    val steps: List<DreamEmotionStep> = emptyList(),
    val wakingFeelings: List<DreamWakingFeeling> = emptyList(),
)
