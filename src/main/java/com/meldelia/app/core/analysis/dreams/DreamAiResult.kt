/*
 * Carries an AI reading of a dream: a summary, theme and emotion findings, reflection questions,
 * and optional explained themes, emotional progression and comparison.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamAiResult(
    val summary: String,
    val themes: List<DreamAiFinding>,
    val emotions: List<DreamAiFinding>,
    val reflectionQuestions: List<String>,
    val explainedThemes: List<DreamExplainedTheme> = emptyList(),
    val reflectionQuestion: String? = null,
    val emotionalProgression: DreamEmotionalProgression = DreamEmotionalProgression(),
    val comparison: DreamAiComparison? = null,
)
