/*
 * Implements DreamAiTextClient over a Firebase AI GenerativeModel. It returns the reply text and
 * wraps Firebase AI failures in DreamAiClientException tagged with a failure category.
 */
package com.meldelia.app.data.dreams

import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.type.FirebaseAIException
import com.google.firebase.ai.type.QuotaExceededException
import com.google.firebase.ai.type.RequestTimeoutException
import java.util.concurrent.CancellationException

internal class FirebaseDreamAiTextClient(private val model: GenerativeModel) : DreamAiTextClient {
    override suspend fun generate(prompt: String): String? = try {
        model.generateContent(prompt).text
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (timeout: RequestTimeoutException) {
        throw DreamAiClientException(DreamAiClientFailure.Timeout, timeout)
    } catch (quota: QuotaExceededException) {
        throw DreamAiClientException(DreamAiClientFailure.Quota, quota)
    } catch (service: FirebaseAIException) {
        throw DreamAiClientException(DreamAiClientFailure.Service, service)
    }
}
