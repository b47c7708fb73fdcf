/*
 * Lists semantic analysis failure kinds, each with the storageKey string that SemanticStorageKey
 * declares.
 */
package com.meldelia.app.core.analysis.semantic

enum class SemanticFailure(
    override val storageKey: String,
) : SemanticStorageKey {
    SERVICE_UNAVAILABLE("service_unavailable"),
    TIMEOUT("timeout"),
    QUOTA("quota"),
    INVALID_RESPONSE("invalid_response"),
    SERVICE_FAILURE("service_failure"),
}
