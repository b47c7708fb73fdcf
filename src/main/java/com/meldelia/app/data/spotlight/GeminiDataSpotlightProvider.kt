/*
 * Turns a data spotlight request into an outcome by prompting a Gemini structured client and
 * parsing its reply. It checks the shared service state, sends the prompt, and gives an
 * unparseable reply exactly one more try with a fixed repair instruction, all under one timeout.
 * Client errors, timeouts and other exceptions become Failure outcomes, while coroutine
 * cancellation is passed on.
 */
package com.meldelia.app.data.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticFailure
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProvider
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProviderOutcome
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRequest
import com.meldelia.app.data.semantic.GeminiClientException
import com.meldelia.app.data.semantic.GeminiClientFailure
import com.meldelia.app.data.semantic.GeminiStructuredClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.StateFlow

@Suppress("CanBeParameter")
class GeminiDataSpotlightProvider(
    private val client: GeminiStructuredClient,
    private val serviceState: StateFlow<SemanticServiceState>,
    private val promptBuilder: DataSpotlightPromptBuilder = DataSpotlightPromptBuilder(),
    private val parser: DataSpotlightResponseParser = DataSpotlightResponseParser(),
    private val timeoutMillis: Long = REQUEST_TIMEOUT_MILLIS
) : DataSpotlightProvider {

    override val state: StateFlow<SemanticServiceState> = serviceState

    override suspend fun generate(request: DataSpotlightRequest): DataSpotlightProviderOutcome {
        // Reads the state once: anything but Ready returns Unavailable before any prompt or client
        // call, and a Success reports this snapshot's model version.
        val ready = state.value as? SemanticServiceState.Ready
            ?: return DataSpotlightProviderOutcome.Unavailable
        // Built outside the try, so an exception here reaches the caller instead of becoming a
        // Failure.
        val prompt = promptBuilder.build(request)
        return try {
            // The repair call runs inside this block, so both requests share the one time limit,
            // 20 000 ms by default.
            withTimeout(timeoutMillis) {
                val first = client.generate(prompt = prompt, repairInstruction = null)
                // A null reply is parsed as empty text, and a null parse result falls through to
                // repairOnce.
                parser.parse(first ?: "", request)?.let { statement ->
                    DataSpotlightProviderOutcome.Success(statement, ready.modelVersion)
                } ?: repairOnce(prompt, request, ready.modelVersion)
            }
        } catch (_: TimeoutCancellationException) {
            // This must be caught before the CancellationException clause, since a timeout is a
            // kind of cancellation and would otherwise be rethrown.
            DataSpotlightProviderOutcome.Failure(SemanticFailure.TIMEOUT)
        } catch (cause: CancellationException) {
            // Other cancellations are rethrown so the calling coroutine still stops.
            throw cause
        } catch (failure: GeminiClientException) {
            DataSpotlightProviderOutcome.Failure(
                when (failure.failure) {
                    GeminiClientFailure.Timeout -> SemanticFailure.TIMEOUT
                    GeminiClientFailure.Quota -> SemanticFailure.QUOTA
                    GeminiClientFailure.Service -> SemanticFailure.SERVICE_FAILURE
                }
            )
        } catch (_: Exception) {
            // Any other exception, including one thrown by the parser, is reported as a service
            // failure.
            DataSpotlightProviderOutcome.Failure(SemanticFailure.SERVICE_FAILURE)
        }
    }

    // Retries once with a repair instruction after the first response could not be parsed.
    private suspend fun repairOnce(
        prompt: String,
        request: DataSpotlightRequest,
        modelVersion: String
    ): DataSpotlightProviderOutcome {
        val repaired = client.generate(prompt, REPAIR_INSTRUCTION)
        val statement = parser.parse(repaired ?: "", request)
            ?: return DataSpotlightProviderOutcome.Failure(SemanticFailure.INVALID_RESPONSE)
        return DataSpotlightProviderOutcome.Success(statement, modelVersion)
    }

    companion object {
        const val CANDIDATE_COUNT = 1
        const val MAX_OUTPUT_TOKENS = 256
        const val REQUEST_TIMEOUT_MILLIS = 20_000L
        const val RESPONSE_MIME_TYPE = "application/json"
        const val REPAIR_INSTRUCTION = "The prior response was invalid. Return one JSON object " +
            "with exactly two string fields, kind and focus. Use only an allowed kind supported " +
            "by its typed field rules. focus must be empty unless kind is exact_shared_word; " +
            "then copy one exact whole Latin-script word from both entry texts. For non-Latin or " +
            "numeric evidence, choose a supported generic kind. Do not write prose."
    }
}
