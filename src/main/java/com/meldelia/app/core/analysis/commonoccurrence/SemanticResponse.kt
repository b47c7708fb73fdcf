/*
 * Carries a relatedness score and a context-fit score, both checked by requireNormalized, together
 * with an ordinary-association flag and an optional explanation.
 */
package com.meldelia.app.core.analysis.commonoccurrence

data class SemanticResponse(
    val semanticRelatedness: Double,
    val contextFit: Double,
    val ordinaryAssociation: Boolean,
    val explanation: String?
) {
    init {
        requireNormalized("Semantic relatedness", semanticRelatedness)
        requireNormalized("Semantic context fit", contextFit)
        // A null explanation is accepted; a present one must be non-blank and at most 240
        // characters.
        require(explanation == null || explanation.isNotBlank()) { "Semantic explanation must not be blank" }
        require(explanation == null || explanation.length <= 240) { "Semantic explanation is too long" }
    }
}
