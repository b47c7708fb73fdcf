/*
 * Defines the states a semantic analysis can have, each with its own string storage key.
 */
package com.meldelia.app.core.analysis.semantic

enum class SemanticAnalysisStatus(
    override val storageKey: String
) : SemanticStorageKey {
    PENDING(storageKey = "pending"),
    COMPLETE(storageKey = "complete"),
    FAILED(storageKey = "failed"),
    UNAVAILABLE(storageKey = "unavailable"),
    STALE(storageKey = "stale")
}
