/*
 * Contract for a spotlight generator that exposes its service state and suspends while producing
 * an outcome.
 */
package com.meldelia.app.core.analysis.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import kotlinx.coroutines.flow.StateFlow

interface DataSpotlightProvider {
    val state: StateFlow<SemanticServiceState>

    suspend fun generate(request: DataSpotlightRequest): DataSpotlightProviderOutcome
}
