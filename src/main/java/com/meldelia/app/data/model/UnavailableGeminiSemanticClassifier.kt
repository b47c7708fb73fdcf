/*
 * A SemanticClassifier that never classifies. Its state is fixed at Unavailable, and every call
 * returns SemanticOutcome.Unavailable without reading the request.
 */
package com.meldelia.app.data.model

import com.meldelia.app.core.analysis.commonoccurrence.SemanticClassifier
import com.meldelia.app.core.analysis.commonoccurrence.SemanticOutcome
import com.meldelia.app.core.analysis.commonoccurrence.SemanticRequest
import com.meldelia.app.core.analysis.commonoccurrence.SemanticServiceState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data object UnavailableGeminiSemanticClassifier : SemanticClassifier {

    override val modelVersion: String = "gemini-3.5-flash-lite:meldelia-semantic-v2"

    /**
     * This flow is never updated, so collectors only ever see Unavailable.
     */
    override val serviceState: StateFlow<SemanticServiceState> =
        MutableStateFlow(SemanticServiceState.Unavailable)

    override suspend fun classify(request: SemanticRequest): SemanticOutcome = SemanticOutcome.Unavailable
}
