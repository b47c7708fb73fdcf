/*
 * Two-value sealed state, Ready or Unavailable, so a when over it needs no else branch.
 */
package com.meldelia.app.core.analysis.commonoccurrence

sealed interface SemanticServiceState {
    data object Ready : SemanticServiceState

    data object Unavailable : SemanticServiceState
}
