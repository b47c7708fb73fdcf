/*
 * Supplies a deep-scan provider that never works: its state is fixed at Unavailable, and both
 * classify and explain return the Unavailable outcome without reading the request.
 */
package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.DeepScanExplanationRequest
import com.meldelia.app.core.analysis.deepscan.DeepScanProvider
import com.meldelia.app.core.analysis.deepscan.DeepScanProviderOutcome
import com.meldelia.app.core.analysis.deepscan.DeepScanRequest
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UnavailableDeepScanProviderFactory {
    fun create(): DeepScanProvider = object : DeepScanProvider {
        // The flow is built once per provider and never updated, so collectors only ever see this
        // one value.
        override val state: StateFlow<SemanticServiceState> =
            MutableStateFlow<SemanticServiceState>(SemanticServiceState.Unavailable).asStateFlow()
        override suspend fun classify(request: DeepScanRequest) = DeepScanProviderOutcome.Unavailable
        override suspend fun explain(request: DeepScanExplanationRequest) = DeepScanProviderOutcome.Unavailable
    }
}
