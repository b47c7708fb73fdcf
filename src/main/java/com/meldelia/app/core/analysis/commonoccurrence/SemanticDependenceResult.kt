/*
 * Semantic dependence score with its strongest rule and activity opportunities; construction runs
 * requireNormalized on relationship association and context fit.
 */
package com.meldelia.app.core.analysis.commonoccurrence

data class SemanticDependenceResult(
    val component: ComponentScore,
    val strongestRule: SemanticRuleKind?,
    val relationshipAssociation: Double,
    val contextFit: Double,
    val activityOpportunities: Set<ActivityOpportunity>
) {
    init {
        requireNormalized("Relationship association", relationshipAssociation)
        requireNormalized("Context fit", contextFit)
    }
}
