/*
 * These are the kinds of client failure that the provider maps onto SemanticFailure values.
 */
package com.meldelia.app.data.semantic

enum class GeminiClientFailure {
    Timeout,
    Quota,
    Service,
}
