/*
 * Holds the five factors of a pattern score. The constructor is private, so instances come only
 * from clamped, which passes every factor through toUnitComponent. ConsistentCopyVisibility makes
 * the generated copy private too, so copy cannot bypass clamped.
 */
package com.meldelia.app.core.analysis.patterns

@ConsistentCopyVisibility
data class PatternScoreComponents private constructor(
    val effectStrength: Double,
    val evidenceReliability: Double,
    val temporalConsistency: Double,
    val personalRelevance: Double,
    val novelty: Double,
) {
    companion object {
        fun clamped(
            effectStrength: Double,
            evidenceReliability: Double,
            temporalConsistency: Double,
            personalRelevance: Double,
            novelty: Double,
        ): PatternScoreComponents = PatternScoreComponents(
            effectStrength = effectStrength.toUnitComponent(),
            evidenceReliability = evidenceReliability.toUnitComponent(),
            temporalConsistency = temporalConsistency.toUnitComponent(),
            personalRelevance = personalRelevance.toUnitComponent(),
            novelty = novelty.toUnitComponent(),
        )
    }
}
