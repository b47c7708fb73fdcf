package com.meldelia.app.data.semantic

interface GeminiStructuredClient {
    /**
     * Returns the response text, or null when the model sent none. repairInstruction is nullable,
     * so callers may pass none.
     */
    suspend fun generate(prompt: String, repairInstruction: String?): String?
}
