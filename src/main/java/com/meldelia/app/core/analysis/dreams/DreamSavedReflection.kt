/*
 * Ties a question-and-answer reflection to an analysis id.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamSavedReflection(
    val analysisId: String,
    val reflection: DreamReflectionContext,
)
