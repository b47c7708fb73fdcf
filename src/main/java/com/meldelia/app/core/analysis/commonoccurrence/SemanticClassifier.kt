/*
 * Contract for a classifier exposing its service state and model version and suspendably mapping a
 * request to an outcome.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import kotlinx.coroutines.flow.StateFlow

interface SemanticClassifier {
    val serviceState: StateFlow<SemanticServiceState>
    val modelVersion: String

    suspend fun classify(request: SemanticRequest): SemanticOutcome
}
