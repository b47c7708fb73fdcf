/*
 * Analysis result: either Success with a DreamAiResult or Failure with a reason.
 */
package com.meldelia.app.core.analysis.dreams

sealed interface DreamAiOutcome {
    data class Success(val result: DreamAiResult) : DreamAiOutcome
    data class Failure(val reason: DreamAiFailure) : DreamAiOutcome
}
