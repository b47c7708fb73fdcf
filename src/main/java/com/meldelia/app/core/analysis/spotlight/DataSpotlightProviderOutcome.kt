/*
 * Result of one provider generation: unavailable, a statement with the model version that wrote
 * it, or a semantic failure.
 */
package com.meldelia.app.core.analysis.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticFailure

sealed interface DataSpotlightProviderOutcome {
    data object Unavailable : DataSpotlightProviderOutcome

    data class Success(
        val statement: String,
        val modelVersion: String,
    ) : DataSpotlightProviderOutcome

    data class Failure(val failure: SemanticFailure) : DataSpotlightProviderOutcome
}
