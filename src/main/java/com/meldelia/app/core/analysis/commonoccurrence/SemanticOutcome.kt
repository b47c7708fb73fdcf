/*
 * Classification result: Success with a response and non-blank model version, Unavailable without
 * data, or Failure with a non-blank message; blank strings throw at construction.
 */
package com.meldelia.app.core.analysis.commonoccurrence

sealed interface SemanticOutcome {
    data class Success(
        val response: SemanticResponse,
        val modelVersion: String
    ) : SemanticOutcome {
        init {
            require(modelVersion.isNotBlank()) { "Outcome model version must not be blank" }
        }
    }

    data object Unavailable : SemanticOutcome

    data class Failure(val message: String) : SemanticOutcome {
        init {
            require(message.isNotBlank()) { "Failure message must not be blank" }
        }
    }
}
