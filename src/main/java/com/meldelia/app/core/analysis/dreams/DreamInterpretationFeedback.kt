/*
 * Feedback on one indexed theme of an analysis; fit and correction optional.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamInterpretationFeedback(
    val analysisId: String,
    val themeIndex: Int,
    val fit: DreamInterpretationFit? = null,
    val correction: String = "",
)
