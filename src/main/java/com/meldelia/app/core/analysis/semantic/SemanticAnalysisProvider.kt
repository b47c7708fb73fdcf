/*
 * Exposes a backend's service state as a StateFlow and analyzes one request per suspending call.
 */
package com.meldelia.app.core.analysis.semantic

import kotlinx.coroutines.flow.StateFlow

interface SemanticAnalysisProvider {
    val state: StateFlow<SemanticServiceState>

    suspend fun analyze(request: SemanticAnalysisRequest): SemanticProviderOutcome
}
