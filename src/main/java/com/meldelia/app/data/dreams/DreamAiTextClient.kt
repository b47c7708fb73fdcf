/*
 * Defines one text-generation call returning the model's text or null.
 */
package com.meldelia.app.data.dreams

interface DreamAiTextClient {
    suspend fun generate(prompt: String): String?
}
