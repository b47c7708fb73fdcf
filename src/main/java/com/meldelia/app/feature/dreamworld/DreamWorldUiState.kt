/*
 * Models what the dream world screen can show: loading, error, or content holding the snapshot,
 * its layout and the derived renderer payload.
 */
package com.meldelia.app.feature.dreamworld

import com.meldelia.app.core.analysis.dreamworld.DreamWorldLayout
import com.meldelia.app.core.analysis.dreamworld.DreamWorldSnapshot

sealed interface DreamWorldUiState {
    data object Loading : DreamWorldUiState
    data object Error : DreamWorldUiState
    data class Content(
        val snapshot: DreamWorldSnapshot,
        val layout: DreamWorldLayout,
        val payload: DreamWorldRendererPayload,
    ) : DreamWorldUiState
}
