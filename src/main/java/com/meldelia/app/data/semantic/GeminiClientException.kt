/*
 * Exception that carries a GeminiClientFailure kind and an optional underlying cause.
 */
package com.meldelia.app.data.semantic

class GeminiClientException(
    val failure: GeminiClientFailure,
    cause: Throwable? = null,
) : Exception("Gemini request failed", cause)
