/*
 * Tells whether the semantic service is ready, with a nonblank model version, or unavailable.
 */
package com.meldelia.app.core.analysis.semantic

sealed interface SemanticServiceState {
    data class Ready(val modelVersion: String) : SemanticServiceState {
        init {
            require(modelVersion.isNotBlank())
        }
    }

    data object Unavailable : SemanticServiceState
}
