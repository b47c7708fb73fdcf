package com.meldelia.app.data.semantic

interface GeminiStructuredClient {
    /**
     * Returns the response as a plain String. repairInstruction is nullable, so callers may pass
     * none.
     */
    suspend fun generate(prompt: String, repairInstruction: String?): String
}
