/*
 * Turns the repository's analysis entries into dream-world screen state. Each entry list is built
 * into a snapshot, laid out, and packed with a renderer payload, with Loading before the first
 * result and Error on failure. The state is shared while subscribed, and retry() restarts the
 * whole pipeline.
 */
package com.meldelia.app.feature.dreamworld

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.dreamworld.DreamWorldEngine
import com.meldelia.app.core.analysis.dreamworld.DreamWorldLayoutEngine
import com.meldelia.app.data.repository.EntryRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

class DreamWorldViewModel(
    private val repository: EntryRepository,
    private val worldEngine: DreamWorldEngine,
    private val layoutEngine: DreamWorldLayoutEngine,
    stopTimeoutMillis: Long = 5_000L,
) : ViewModel() {
    // Bumped by retry() so the entries flow is collected again from the start.
    private val retryGeneration = MutableStateFlow(0L)

    /**
     * transformLatest cancels the running collection whenever the counter changes, so each retry
     * shows Loading and re-reads the repository; stateIn keeps upstream alive for
     * stopTimeoutMillis after the last subscriber leaves.
     */
    val uiState: StateFlow<DreamWorldUiState> = retryGeneration
        .transformLatest {
            // mapLatest abandons a build still running when newer entries arrive, so only the
            // latest list reaches the state.
            emitAll(
                repository.observeAllForAnalysis()
                    .mapLatest { entries ->
                        val snapshot = worldEngine.build(entries)
                        val layout = layoutEngine.layout(snapshot)
                        DreamWorldUiState.Content(snapshot, layout, layout.toRendererPayload(snapshot))
                    }
                    .onStart { emit(DreamWorldUiState.Loading) }
                    .catch { error ->
                        if (error is CancellationException) throw error
                        // Cancellation is rethrown so restarts are not shown as Error; any other
                        // failure ends this collection until retry() bumps the counter.
                        emit(DreamWorldUiState.Error)
                    },
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
            initialValue = DreamWorldUiState.Loading,
        )

    /**
     * Any new counter value restarts collection, even from Content.
     */
    fun retry() {
        retryGeneration.update { it + 1L }
    }
}
