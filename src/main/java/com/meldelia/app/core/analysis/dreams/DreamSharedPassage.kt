/*
 * Pairs a feature with the quote for it from the current dream and from an earlier one.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamSharedPassage(
    val feature: DreamFeature,
    val currentQuote: String,
    val priorQuote: String,
)
