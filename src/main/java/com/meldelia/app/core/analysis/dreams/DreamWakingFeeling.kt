/*
 * Pairs a waking feeling's label with a quote.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamWakingFeeling(
    val label: String,
    val quote: String,
)
