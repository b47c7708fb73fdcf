/*
 * Carries a finding's text with one current quote and one referenced prior quote.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamComparisonFinding(
    val text: String,
    val currentQuote: String,
    val priorRef: String,
    val priorQuote: String,
)
