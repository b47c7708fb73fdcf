/*
 * Suspending contract that turns a DreamAiRequest into a DreamAiOutcome.
 */
package com.meldelia.app.core.analysis.dreams

interface DreamAiAnalysisProvider {
    suspend fun analyze(request: DreamAiRequest): DreamAiOutcome
}
