/*
 * Exposes the detail-screen state for one pattern by watching the repository's analysis snapshot
 * and picking the insight and pattern whose ids match patternId. Each retry() call bumps a
 * counter, and transformLatest then cancels the current snapshot collection and starts a new one,
 * which first emits Loading. stateIn shares the result in viewModelScope while it has subscribers.
 */
package com.meldelia.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldelia.app.core.analysis.patterns.PatternsAnalysisException
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

internal class InsightDetailViewModel(
    private val repository: PatternsAnalysisRepository,
    private val patternId: String,
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
) : ViewModel() {
    // Each new value restarts collection of the snapshot flow.
    private val retryGeneration = MutableStateFlow(0L)

    @OptIn(ExperimentalCoroutinesApi::class)
    val uiState: StateFlow<InsightDetailUiState> = retryGeneration
        .transformLatest {
            emitAll(
                repository.observeSnapshot()
                    .map { snapshot ->
                        val insight = snapshot.insights.firstOrNull { it.patternId == patternId }
                        val pattern = snapshot.patterns.firstOrNull { it.id == patternId }
                        // Both must be present; a snapshot with only one of them yields Missing.
                        if (insight != null && pattern != null) {
                            InsightDetailUiState.Content(insight = insight, pattern = pattern)
                        } else {
                            InsightDetailUiState.Missing
                        }
                    }
                    .onStart { emit(InsightDetailUiState.Loading) }
                    .catch { throwable ->
                        if (throwable is CancellationException) {
                            // Rethrowing keeps cancellation, such as when a retry restarts
                            // collection, from turning into an Error state.
                            throw throwable
                        }
                        // Only analysis failures become Error; any other exception propagates.
                        if (throwable is PatternsAnalysisException) {
                            emit(InsightDetailUiState.Error)
                        } else {
                            throw throwable
                        }
                    },
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
            initialValue = InsightDetailUiState.Loading,
        )

    /**
     * Each call yields a new value, such as 0 to 1, so the state flow emits it and collection
     * restarts even after Error.
     */
    fun retry() {
        retryGeneration.update { value -> value + 1L }
    }

    private companion object {
        /**
         * Default stop timeout: collection keeps running for 5000 ms after the last subscriber
         * leaves.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}
