/*
 * A text generation contract; GeminiSemanticClassifier turns a null result into a failed
 * classification.
 */
package com.meldelia.app.data.model

interface GeminiClient {
    suspend fun generate(prompt: String): String?
}
