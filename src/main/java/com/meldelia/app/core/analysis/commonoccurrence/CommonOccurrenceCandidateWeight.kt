/*
 * Pairs an optional classification with a weight value that requireNormalized validates at
 * construction.
 */
package com.meldelia.app.core.analysis.commonoccurrence

data class CommonOccurrenceCandidateWeight(
    val classification: CommonOccurrenceClassification?,
    val value: Double
) {
    init {
        requireNormalized("Candidate weight", value)
    }
}
