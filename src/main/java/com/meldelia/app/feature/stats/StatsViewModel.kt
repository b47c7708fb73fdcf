/*
 * Builds the stats screen state by running the analyzer over repository entries and mapping the
 * result to dashboard content, using the latest set of semantic entry ids. Entries pass through a
 * refresh gate that re-emits them on each refresh signal, and mapLatest drops any analysis still
 * running when newer input arrives. A storage failure turns into an Error state. retry restarts
 * the whole pipeline from Loading, while refresh restarts only the refresh signals.
 */
package com.meldelia.app.feature.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.SynchronicityAnalyzer
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

class StatsViewModel(
    private val repository: EntryRepository,
    private val analyzer: SynchronicityAnalyzer,
    private val calendarRefreshes: Flow<Unit> = emptyFlow(),
    private val semanticModelEntryIds: Flow<Set<String>> = flowOf(emptySet()),
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
) : ViewModel() {
    /**
     * Only the change matters: MutableStateFlow drops equal values, so each call must produce a
     * new number.
     */
    private val retryGeneration = MutableStateFlow(0L)
    private val refreshGeneration = MutableStateFlow(0L)

    val uiState: StateFlow<StatsUiState> =
        retryGeneration
            .transformLatest {
                // transformLatest cancels the previous collection whenever retryGeneration
                // changes, so each retry starts fresh from Loading.
                emitAll(
                    combine(
                        combine(repository.observeAllForAnalysis(), refreshSignals()) { entries, _ -> entries },
                        semanticModelEntryIds,
                    ) { entries, semanticEntryIds ->
                        entries to semanticEntryIds
                    }.mapLatest { (entries, semanticEntryIds) ->
                        StatsUiState.Content(analyzer.analyze(entries).toDashboard(semanticEntryIds))
                    }.onStart { emit(StatsUiState.Loading) }.catch { error ->
                        if (error !is StorageException) throw error
                        // The inner flow ends after this, so only retry resumes updates; errors of
                        // other types are rethrown.
                        emit(StatsUiState.Error)
                    },
                )
            }.stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
                initialValue = StatsUiState.Loading,
            )

    // Emits once immediately, then on every calendar refresh; restarts on each manual refresh.
    private fun refreshSignals(): Flow<Unit> =
        refreshGeneration.transformLatest {
            // The immediate Unit lets the outer combine emit before any calendar refresh arrives.
            emitAll(merge(flowOf(Unit), calendarRefreshes))
        }

    fun retry() {
        retryGeneration.update { generation -> generation + 1 }
    }

    /**
     * No Loading state appears, because only the refresh signals restart and the onStart above
     * does not run again.
     */
    fun refresh() {
        refreshGeneration.update { generation -> generation + 1 }
    }

    private companion object {
        /**
         * Upstream stays active this long after the last subscriber leaves.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}
