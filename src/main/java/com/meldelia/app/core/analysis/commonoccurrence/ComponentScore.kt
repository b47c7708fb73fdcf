/*
 * Pairs an optional normalized value with its confidence; an absent value must have zero
 * confidence, as Unavailable does.
 */
package com.meldelia.app.core.analysis.commonoccurrence

data class ComponentScore(
    val value: Double?,
    val confidence: Double,
) {
    val isAvailable: Boolean get() = value != null

    init {
        requireNormalized("Component value", value)
        requireNormalized("Component confidence", confidence)
        // For example, ComponentScore(null, 0.2) throws.
        require(value != null || confidence == 0.0) {
            "An unavailable component cannot carry confidence"
        }
    }

    companion object {
        val Unavailable = ComponentScore(null, 0.0)
    }
}
