/*
 * Derives a fingerprint for an analysis request. The three version strings and the prompt payload
 * built from the request are serialized in a fixed key order and hashed with SHA-256, so a change
 * to any of them changes the result.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRequest
import com.google.gson.GsonBuilder
import java.security.MessageDigest

object SemanticAnalysisFingerprint {
    private val gson = GsonBuilder()
        .serializeNulls()
        .disableHtmlEscaping()
        .create()

    fun calculate(
        request: SemanticAnalysisRequest,
        promptVersion: String,
        schemaVersion: String,
        modelVersion: String,
    ): String {
        require(promptVersion.isNotBlank() && schemaVersion.isNotBlank() && modelVersion.isNotBlank())

        val canonicalPayload = gson.toJson(
            linkedMapOf(
                "promptVersion" to promptVersion,
                "schemaVersion" to schemaVersion,
                "modelVersion" to modelVersion,
                "payload" to SemanticPromptBuilder().buildPayload(request),
            ),
        )

        return MessageDigest.getInstance("SHA-256")
            .digest(canonicalPayload.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
