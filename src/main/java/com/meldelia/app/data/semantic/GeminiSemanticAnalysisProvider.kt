/*
 * Sends a semantic analysis request through a structured Gemini client and turns every result into
 * a SemanticProviderOutcome. analyze first checks the shared service state, then builds one prompt
 * and sends it. If the parser rejects the reply, repairOnce resends the same prompt with
 * REPAIR_INSTRUCTION. Both calls share one timeout. analyze maps errors from either call to
 * failure kinds, and rethrows cancellation that is not a timeout.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisProvider
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRequest
import com.meldelia.app.core.analysis.semantic.SemanticFailure
import com.meldelia.app.core.analysis.semantic.SemanticProviderOutcome
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

/**
 * Semantic analysis provider backed by Gemini. Requests are only sent while the
 * service state is ready; an unparseable response gets one repair attempt.
 */
class GeminiSemanticAnalysisProvider(
    private val client: GeminiStructuredClient,
    serviceState: StateFlow<SemanticServiceState>,
    private val promptBuilder: SemanticPromptBuilder = SemanticPromptBuilder(),
    private val parser: SemanticResponseParser = SemanticResponseParser(),
    private val timeoutMillis: Long = REQUEST_TIMEOUT_MILLIS,
) : SemanticAnalysisProvider {
    override val state: StateFlow<SemanticServiceState> = serviceState

    override suspend fun analyze(
        request: SemanticAnalysisRequest,
    ): SemanticProviderOutcome {
        // The state is read once, and nothing is sent unless it is Ready. This snapshot's
        // modelVersion labels the result even if the state changes during the request.
        val ready = state.value as? SemanticServiceState.Ready
            ?: return SemanticProviderOutcome.Unavailable
        val prompt = promptBuilder.build(request)
        return try {
            // One timeout covers the first call and any repair call together. With the default
            // 20_000 ms, a slow first reply leaves less time for the repair.
            withTimeout(timeoutMillis) {
                val response = client.generate(prompt, repairInstruction = null).orEmpty()
                val parsed = parser.parse(
                    raw = response,
                    allowedCandidateIds = request.candidates.map { it.entryId }.toSet(),
                )
                if (parsed != null) {
                    SemanticProviderOutcome.Success(parsed, ready.modelVersion)
                } else {
                    repairOnce(prompt, request, ready.modelVersion)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this catch must come
            // before the next one, or timeouts would be rethrown.
            SemanticProviderOutcome.Failure(SemanticFailure.TIMEOUT)
        } catch (error: CancellationException) {
            // Other cancellation propagates, so a cancelled coroutine is not reported as a
            // failure.
            throw error
        } catch (error: GeminiClientException) {
            SemanticProviderOutcome.Failure(
                when (error.failure) {
                    GeminiClientFailure.Timeout -> SemanticFailure.TIMEOUT
                    GeminiClientFailure.Quota -> SemanticFailure.QUOTA
                    GeminiClientFailure.Service -> SemanticFailure.SERVICE_FAILURE
                },
            )
        } catch (_: Exception) {
            // Any other exception from the client or the parser is reported as a service failure.
            SemanticProviderOutcome.Failure(SemanticFailure.SERVICE_FAILURE)
        }
    }

    /**
     * Sends the prompt once more with the repair instruction. A second unparseable reply ends in
     * INVALID_RESPONSE rather than another attempt.
     */
    private suspend fun repairOnce(
        qualified: String,
        request: SemanticAnalysisRequest,
        modelVersion: String,
    ): SemanticProviderOutcome {
        val repaired = client.generate(qualified, REPAIR_INSTRUCTION).orEmpty()
        val content = parser.parse(
            raw = repaired,
            allowedCandidateIds = request.candidates.map { it.entryId }.toSet(),
        ) ?: return SemanticProviderOutcome.Failure(SemanticFailure.INVALID_RESPONSE)
        return SemanticProviderOutcome.Success(content, modelVersion)
    }

    companion object {
        /**
         * Default for timeoutMillis; it spans both attempts.
         */
        const val REQUEST_TIMEOUT_MILLIS = 20_000L
        const val CANDIDATE_COUNT = 1
        const val RESPONSE_MIME_TYPE = "application/json"
        const val MAX_OUTPUT_TOKENS = 2_048
        const val REPAIR_INSTRUCTION =
            "The prior response did not match the required schema. Return one corrected JSON object only."
    }
}
