/*
 * Pairs a Jaccard overlap score with a redundancy-eligibility flag.
 */
package com.meldelia.app.core.analysis.patterns

internal data class OverlapAssessment(
    val jaccard: Double,
    val redundancyEligible: Boolean,
)
