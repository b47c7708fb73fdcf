/*
 * Adapts a Gemini structured client to the DeepScanProvider contract. Each call first requires the
 * shared service state to be Ready, then builds a prompt, sends it through execute under a timeout
 * and parses the reply. execute maps every result to Success, carrying the model version, or to a
 * Failure category, and rethrows cancellation. Classification and explanation may use separate
 * clients.
 */
package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.DeepScanClassificationSet
import com.meldelia.app.core.analysis.deepscan.DeepScanExplanationRequest
import com.meldelia.app.core.analysis.deepscan.DeepScanExplanationSet
import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.DeepScanProvider
import com.meldelia.app.core.analysis.deepscan.DeepScanProviderOutcome
import com.meldelia.app.core.analysis.deepscan.DeepScanRequest
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.data.semantic.GeminiClientException
import com.meldelia.app.data.semantic.GeminiClientFailure
import com.meldelia.app.data.semantic.GeminiStructuredClient

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow

class GeminiDeepScanProvider(
    private val client: GeminiStructuredClient,
    private val serviceState: StateFlow<SemanticServiceState>,
    private val explanationClient: GeminiStructuredClient = client,
    private val promptBuilder: DeepScanPromptBuilder = DeepScanPromptBuilder(),
    private val parser: DeepScanResponseParser = DeepScanResponseParser(),
    private val timeoutMillis: Long = REQUEST_TIMEOUT_MILLIS,
) : DeepScanProvider {
    /**
     * Readiness is driven entirely by the injected flow, and this provider never changes it.
     */
    override val state: StateFlow<SemanticServiceState> = serviceState

    override suspend fun classify(
        request: DeepScanRequest,
    ): DeepScanProviderOutcome<DeepScanClassificationSet> {
        // The model version is read here, so Success reports the version from when the call
        // started.
        val readyState = state.value as? SemanticServiceState.Ready
            ?: return DeepScanProviderOutcome.Unavailable
        return execute(
            client = client,
            prompt = promptBuilder.buildClassification(request),
            modelVersion = readyState.modelVersion,
        ) { responseJson ->
            parser.parseClassification(responseJson, request)
        }
    }

    override suspend fun explain(
        request: DeepScanExplanationRequest,
    ): DeepScanProviderOutcome<DeepScanExplanationSet> {
        val readyState = state.value as? SemanticServiceState.Ready
            ?: return DeepScanProviderOutcome.Unavailable
        // explanationClient defaults to the classification client unless a separate one is
        // injected.
        return execute(
            client = explanationClient,
            prompt = promptBuilder.buildExplanation(request),
            modelVersion = readyState.modelVersion,
        ) { responseJson ->
            parser.parseExplanation(responseJson, request)
        }
    }

    private suspend fun <T : Any> execute(
        client: GeminiStructuredClient,
        prompt: String,
        modelVersion: String,
        parse: (String) -> T?,
    ): DeepScanProviderOutcome<T> = try {
        // Both branches inside the block produce an outcome, so a null here can only mean the
        // timeout elapsed.
        withTimeoutOrNull(timeoutMillis) {
            val responseJson = client.generate(
                prompt = prompt,
                repairInstruction = null,
            )
            // A null reply is passed on as empty text so the parser decides. Any null from parse
            // becomes INVALID_RESPONSE.
            val value = parse(responseJson ?: "")
            if (value != null) {
                DeepScanProviderOutcome.Success(value, modelVersion)
            } else {
                DeepScanProviderOutcome.Failure(DeepScanFailure.INVALID_RESPONSE)
            }
        } ?: DeepScanProviderOutcome.Failure(DeepScanFailure.TIMEOUT)
    } catch (throwable: CancellationException) {
        // Cancellation must come before the generic Exception catch, or a cancelled coroutine
        // would be reported as SERVICE_FAILURE instead of stopping.
        throw throwable
    } catch (exception: IOException) {
        DeepScanProviderOutcome.Failure(DeepScanFailure.NETWORK)
    } catch (throwable: GeminiClientException) {
        DeepScanProviderOutcome.Failure(
            // A client failure caused by an I/O error anywhere in the chain counts as a network failure.
            if (throwable.hasCause<IOException>()) {
                DeepScanFailure.NETWORK
            } else {
                // When no I/O error is in the chain, the client's own failure kind picks the
                // category.
                when (throwable.failure) {
                    GeminiClientFailure.Timeout -> DeepScanFailure.TIMEOUT
                    GeminiClientFailure.Quota -> DeepScanFailure.QUOTA
                    GeminiClientFailure.Service -> DeepScanFailure.SERVICE_FAILURE
                }
            },
        )
    } catch (exception: Exception) {
        // Any other Exception, including unexpected parser or prompt-builder errors, becomes
        // SERVICE_FAILURE. Errors are not caught.
        DeepScanProviderOutcome.Failure(DeepScanFailure.SERVICE_FAILURE)
    }

    /**
     * Walks the cause chain starting with the throwable itself. For example, a
     * GeminiClientException wrapping a RuntimeException that wraps an IOException returns true.
     */
    private inline fun <reified T : Throwable> Throwable.hasCause(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            if (current is T) {
                return true
            }
            current = current.cause
        }
        return false
    }

    companion object {
        /**
         * This 30-second limit covers both the generate call and the parsing of its reply.
         */
        const val REQUEST_TIMEOUT_MILLIS = 30_000L
        const val RESPONSE_MIME_TYPE = "application/json"
        const val CANDIDATE_COUNT = 1
        const val EXPLANATION_MAX_OUTPUT_TOKENS = 3_072
        const val CLASSIFICATION_MAX_OUTPUT_TOKENS = 2_048
    }
}
