/*
 * Builds a provider that needs no client: its state is fixed at Unavailable and every request gets
 * an Unavailable outcome.
 */
package com.meldelia.app.data.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProvider
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProviderOutcome
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UnavailableDataSpotlightProviderFactory {
    fun create(): DataSpotlightProvider = object : DataSpotlightProvider {
        // The mutable flow is kept nowhere else, so nothing can move this state away from
        // Unavailable.
        override val state: StateFlow<SemanticServiceState> =
            MutableStateFlow<SemanticServiceState>(SemanticServiceState.Unavailable).asStateFlow()

        override suspend fun generate(request: DataSpotlightRequest) =
            DataSpotlightProviderOutcome.Unavailable
    }
}
