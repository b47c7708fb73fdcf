/*
 * Pairs a question with its answer.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamReflectionContext(
    val question: String,
    val answer: String,
)
