/*
 * Provides a dream analysis provider that performs no analysis and answers every request with an
 * unavailable failure.
 */
package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiAnalysisProvider
import com.meldelia.app.core.analysis.dreams.DreamAiFailure
import com.meldelia.app.core.analysis.dreams.DreamAiOutcome
import com.meldelia.app.core.analysis.dreams.DreamAiRequest

internal object UnavailableDreamAiAnalysisProvider : DreamAiAnalysisProvider {
    override suspend fun analyze(request: DreamAiRequest): DreamAiOutcome {
        // The request is never read, so every input, including an empty one, gets this same
        // outcome without suspending.
        return DreamAiOutcome.Failure(DreamAiFailure.Unavailable)
    }
}
