/*
 * Turns the stored evidence for one pattern into screen state: Loading first, then Content,
 * Missing or Error. The repository's evidence stream is combined with the stream of semantic entry
 * ids, so a change in either produces a new state. Calling retry() changes a counter, and
 * flatMapLatest then cancels the running pipeline and starts a new one, which emits Loading again.
 * The result is shared in viewModelScope and stays active for stopTimeoutMillis after the last
 * collector leaves.
 */
package com.meldelia.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisException
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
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

@OptIn(ExperimentalCoroutinesApi::class)
class EvidenceViewModel(
    private val repository: PatternsAnalysisRepository,
    private val patternId: String,
    private val semanticModelEntryIds: Flow<Set<String>> = flowOf(emptySet()),
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
) : ViewModel() {
    // Bumped by retry() to restart the evidence pipeline.
    private val retryGeneration = MutableStateFlow(0L)
    val uiState: StateFlow<EvidenceUiState> = retryGeneration
        .flatMapLatest {
            // combine emits only after both sources have emitted once; the default
            // flowOf(emptySet()) emits at once, so evidence alone drives the state; null evidence
            // becomes Missing.
            combine(
                repository.observeEvidence(patternId),
                semanticModelEntryIds,
            ) { evidence, semanticEntryIds ->
                evidence to semanticEntryIds
            }
                .map { (evidence, semanticEntryIds) ->
                    evidence?.let { model ->
                        EvidenceUiState.Content(
                            insight = model.insight,
                            entries = model.entries,
                            geminiAnalyzedEntryIds = semanticEntryIds.toSet(),
                        )
                    } ?: EvidenceUiState.Missing
                }
                .onStart { emit(EvidenceUiState.Loading) }
                .catch { error ->
                    if (error is CancellationException) throw error
                    // Only PatternsAnalysisException becomes Error, and catch ends this inner
                    // flow, so the state stays Error until retry() starts a new one; other
                    // failures are rethrown.
                    if (error is PatternsAnalysisException) emit(EvidenceUiState.Error)
                    else throw error
                }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
            initialValue = EvidenceUiState.Loading,
        )

    fun retry() {
        // Adding one gives a value unequal to the last, and MutableStateFlow drops equal values,
        // so every call restarts the pipeline.
        retryGeneration.update { it + 1 }
    }

    private companion object {
        /**
         * A collector that returns within 5 000 ms finds the upstream still running and gets no
         * fresh Loading.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}
