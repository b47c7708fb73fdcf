/*
 * Contract for observing the spotlight record as a flow, generating it on demand, and reading the
 * semantic service state.
 */
package com.meldelia.app.core.analysis.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DataSpotlightRepository {
    val serviceState: StateFlow<SemanticServiceState>

    fun observe(): Flow<DataSpotlightRecord?>

    suspend fun generate(force: Boolean = false): DataSpotlightRecord?
}
