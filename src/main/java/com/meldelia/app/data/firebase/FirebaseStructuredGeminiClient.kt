/*
 * Sends a prompt to a Firebase generative model, optionally followed by a repair instruction, and
 * returns the response text. Firebase AI failures are mapped to GeminiClientException with a
 * failure kind.
 */
package com.meldelia.app.data.firebase

import com.meldelia.app.data.semantic.GeminiClientException
import com.meldelia.app.data.semantic.GeminiClientFailure
import com.meldelia.app.data.semantic.GeminiStructuredClient
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.type.FirebaseAIException
import com.google.firebase.ai.type.QuotaExceededException
import com.google.firebase.ai.type.RequestTimeoutException
import java.util.concurrent.CancellationException

internal class FirebaseStructuredGeminiClient(
    private val model: GenerativeModel,
) : GeminiStructuredClient {
    override suspend fun generate(prompt: String, repairInstruction: String?): String? {
        return try {
            // A null or blank repairInstruction leaves the prompt unchanged; otherwise the
            // instruction follows the prompt after one blank line.
            model.generateContent(
                if (repairInstruction.isNullOrBlank()) prompt else "$prompt\n\n$repairInstruction",
            ).text
        } catch (exception: CancellationException) {
            // Cancellation is rethrown untouched so coroutine cancellation keeps working. Timeout
            // and quota are caught before FirebaseAIException because they are its subclasses and
            // would otherwise be reported as Service. Exceptions of other types propagate
            // unchanged.
            throw exception
        } catch (exception: RequestTimeoutException) {
            throw GeminiClientException(GeminiClientFailure.Timeout, exception)
        } catch (exception: QuotaExceededException) {
            throw GeminiClientException(GeminiClientFailure.Quota, exception)
        } catch (exception: FirebaseAIException) {
            throw GeminiClientException(GeminiClientFailure.Service, exception)
        }
    }
}
