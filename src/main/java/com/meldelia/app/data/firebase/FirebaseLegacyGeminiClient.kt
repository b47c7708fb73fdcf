/*
 * Adapts a Firebase generative model to GeminiClient by returning only the response text.
 */
package com.meldelia.app.data.firebase

import com.meldelia.app.data.model.GeminiClient
import com.google.firebase.ai.GenerativeModel

internal class FirebaseLegacyGeminiClient(
    private val model: GenerativeModel,
) : GeminiClient {
    override suspend fun generate(prompt: String): String? =
        model.generateContent(prompt).text
}
