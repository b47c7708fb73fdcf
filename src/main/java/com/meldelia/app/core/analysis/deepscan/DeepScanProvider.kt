/*
 * Defines the contract for a deep scan backend: observable service state plus suspending classify
 * and explain calls, each returning a typed provider outcome.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.SemanticServiceState

import kotlinx.coroutines.flow.StateFlow

interface DeepScanProvider {
    val state: StateFlow<SemanticServiceState>

    suspend fun classify(request: DeepScanRequest): DeepScanProviderOutcome<DeepScanClassificationSet>

    suspend fun explain(
        request: DeepScanExplanationRequest
    ): DeepScanProviderOutcome<DeepScanExplanationSet>
}
