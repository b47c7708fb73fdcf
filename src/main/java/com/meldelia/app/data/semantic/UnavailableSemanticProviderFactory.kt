/*
 * Builds a semantic provider whose state is fixed at Unavailable and whose analyze returns
 * SemanticProviderOutcome.Unavailable without reading the request. The state is exposed read-only,
 * so nothing can move it out of Unavailable, and each create call returns a new instance.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisProvider
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRequest
import com.meldelia.app.core.analysis.semantic.SemanticProviderOutcome
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UnavailableSemanticProviderFactory {
    fun create(): SemanticAnalysisProvider = object : SemanticAnalysisProvider {
        override val state: StateFlow<SemanticServiceState> =
            MutableStateFlow<SemanticServiceState>(SemanticServiceState.Unavailable).asStateFlow()

        override suspend fun analyze(request: SemanticAnalysisRequest): SemanticProviderOutcome.Unavailable =
            SemanticProviderOutcome.Unavailable
    }
}
