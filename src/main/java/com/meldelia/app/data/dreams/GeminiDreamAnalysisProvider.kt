/*
 * Turns a dream analysis request into a DreamAiOutcome by way of an optional text client, a
 * timeout and a response parser. analyze first checks the request, then builds the prompt and
 * awaits the client's raw text within timeoutMillis. The text is then parsed against the same
 * request. Timeouts, client failures, parser rejections and any other exception all become Failure
 * values, while coroutine cancellation is rethrown.
 */
package com.meldelia.app.data.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiAnalysisProvider
import com.meldelia.app.core.analysis.dreams.DreamAiFailure
import com.meldelia.app.core.analysis.dreams.DreamAiOutcome
import com.meldelia.app.core.analysis.dreams.DreamAiRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class GeminiDreamAnalysisProvider(
    private val client: DreamAiTextClient?,
    private val promptBuilder: DreamAiPromptBuilder = DreamAiPromptBuilder(),
    private val parser: DreamAiResponseParser = DreamAiResponseParser(),
    private val timeoutMillis: Long = REQUEST_TIMEOUT_MILLIS,
) : DreamAiAnalysisProvider {

    init {
        // A zero or negative timeout fails construction with IllegalArgumentException.
        require(timeoutMillis > 0)
    }

    override suspend fun analyze(request: DreamAiRequest): DreamAiOutcome {
        // Runs before the client check, so an invalid request reports InvalidResponse even when no
        // client exists.
        if (!request.isValidDreamAiRequest()) {
            return DreamAiOutcome.Failure(DreamAiFailure.InvalidResponse)
        }

        val activeClient = client ?: return DreamAiOutcome.Failure(DreamAiFailure.Unavailable)
        return try {
            val raw = when (
                val completed = withTimeoutOrNull(timeoutMillis) {
                    TimedCall.Completed(activeClient.generate(promptBuilder.build(request)))
                }
            ) {
                is TimedCall.Completed -> completed.raw
                null -> return DreamAiOutcome.Failure(DreamAiFailure.Timeout)
            }
            // A null reply is parsed as an empty string. A null result from the parser means the
            // reply was rejected.
            val result = parser.parse(raw.orEmpty(), request)
                ?: return DreamAiOutcome.Failure(DreamAiFailure.InvalidResponse)
            DreamAiOutcome.Success(result)
        } catch (e: CancellationException) {
            // Rethrown so cancellation still propagates, since the generic Exception catch below
            // would otherwise swallow it.
            throw e
        } catch (e: DreamAiClientException) {
            DreamAiOutcome.Failure(
                when (e.failure) {
                    // Maps each client failure kind to the provider failure of the same name.
                    DreamAiClientFailure.Timeout -> DreamAiFailure.Timeout
                    DreamAiClientFailure.Quota -> DreamAiFailure.Quota
                    DreamAiClientFailure.Service -> DreamAiFailure.Service
                },
            )
        } catch (_: Exception) {
            // Any other exception, including ones the parser throws, is reported as a service
            // failure.
            DreamAiOutcome.Failure(DreamAiFailure.Service)
        }
    }


    private sealed interface TimedCall {
        data class Completed(val raw: String?) : TimedCall
    }

    companion object {
        const val MODEL_NAME = "gemini-3.5-flash-lite"
        const val RESPONSE_MIME_TYPE = "application/json"
        const val CANDIDATE_COUNT = 1
        const val MAX_OUTPUT_TOKENS = 4_096
        /**
         * Default timeout of 20,000 ms, which is 20 seconds per analyze call.
         */
        const val REQUEST_TIMEOUT_MILLIS = 20_000L
    }
}
