/*
 * One emotional step: a feeling, its situation, a quote, and whether it was explicit or inferred.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamEmotionStep(
    val feeling: String,
    val situation: String,
    val quote: String,
    val basis: DreamFeelingBasis,
)
