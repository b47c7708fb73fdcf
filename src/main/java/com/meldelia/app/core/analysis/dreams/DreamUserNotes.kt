/*
 * Groups a user's own notes on a dream; every field defaults to empty or null.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamUserNotes(
    val reflection: DreamReflectionContext? = null,
    val takeaway: String = "",
    val feedback: List<DreamInterpretationFeedback> = emptyList(),
    val reflections: List<DreamSavedReflection> = emptyList(),
)
