/*
 * Models the three results of a semantic provider call: content with a nonblank model version, a
 * wrapped failure, or no provider available.
 */
package com.meldelia.app.core.analysis.semantic

sealed interface SemanticProviderOutcome {
    data class Success(
        val content: SemanticAnalysisContent,
        val modelVersion: String,
    ) : SemanticProviderOutcome {
        init {
            require(modelVersion.isNotBlank())
        }
    }

    data class Failure(
        val failure: SemanticFailure,
    ) : SemanticProviderOutcome

    data object Unavailable : SemanticProviderOutcome
}
