/*
 * Turns three repository streams into one screen state for pattern insights: Loading until every
 * stream has produced a value, then Content, or Error on a pattern-analysis failure. A counter
 * flow drives restarts, because each retry bumps it and flatMapLatest then drops the running
 * combination and subscribes again. stateIn shares the latest state with all collectors.
 */
package com.meldelia.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisException
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

internal class PatternsViewModel(
    private val repository: PatternsAnalysisRepository,
    commonOccurrenceRepository: CommonOccurrenceAnalysisRepository,
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
    semanticAnalysisRepository: SemanticAnalysisRepository? = null,
) : ViewModel() {
    /**
     * The value means nothing beyond changing. A state flow ignores an equal value, so retry
     * increments it (0 to 1, then 2) and every call restarts the work.
     */
    private val retryGeneration = MutableStateFlow(0L)

    // Every new retry generation restarts the combined analysis flows.
    val uiState: StateFlow<PatternsUiState> = retryGeneration
        .flatMapLatest {
            // combine emits only after all three sources have emitted once, then again whenever
            // any of them emits. Without a semantic repository the summary is always null.
            combine(
                repository.observeSnapshot(),
                commonOccurrenceRepository.observeEverydayExposure(),
                semanticAnalysisRepository?.observeJournalSummary() ?: flowOf(null),
            ) { snapshot, everydayExposure, semanticSummary ->
                PatternsUiState.Content(
                    snapshot,
                    everydayExposure,
                    semanticSummary,
                )
            }
                .map<PatternsUiState.Content, PatternsUiState> { it }
                .onStart { emit(PatternsUiState.Loading) }
                .catch { error ->
                    if (error is CancellationException) throw error
                    // Only pattern-analysis failures become Error. Cancellation and every other
                    // exception keep propagating, so cancellation is never shown as an error
                    // state.
                    if (error !is PatternsAnalysisException) throw error
                    emit(PatternsUiState.Error)
                }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
            initialValue = PatternsUiState.Loading,
        )

    /**
     * The restarted flow shows Loading again before new Content or Error.
     */
    fun retry() {
        retryGeneration.update { generation -> generation + 1 }
    }

    private companion object {
        /**
         * Upstream collection stops this long after the last collector leaves. A collector that
         * returns within it keeps the running flow instead of restarting it from Loading.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}
