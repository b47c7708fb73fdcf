/*
 * Keeps the detail screen state for one entry current by collecting the entry, its
 * common-occurrence state and optional semantic analysis as one combined stream. Observation
 * starts in init and restarts via retry, each restart cancelling the previous job so only one
 * collector writes the state. A storage failure leaves Error in place until the next retry.
 */
package com.meldelia.app.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRepository
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class EntryDetailViewModel(
    private val repository: EntryRepository,
    private val entryId: String,
    private val commonOccurrenceRepository: CommonOccurrenceAnalysisRepository,
    private val semanticAnalysisRepository: SemanticAnalysisRepository? = null,
    private val retrySemanticAnalysis: (String) -> Unit = {},
) : ViewModel() {
    private val _uiState = MutableStateFlow<EntryDetailUiState>(EntryDetailUiState.Loading)
    val uiState: StateFlow<EntryDetailUiState> = _uiState.asStateFlow()

    // Collector of the current observation, kept so that a restart can cancel it.
    private var observation: Job? = null

    init {
        observeEntry()
    }

    fun retry() {
        _uiState.value = EntryDetailUiState.Loading
        observeEntry()
    }

    // With one argument, this call resolves to the function-typed constructor property, not this
    // method; its default {} makes it a no-op.
    fun retrySemanticAnalysis() {
        retrySemanticAnalysis(entryId)
    }

    private fun observeEntry() {
        observation?.cancel()
        observation = viewModelScope.launch {
            try {
                val commonOccurrenceFlow = commonOccurrenceRepository.observeEntry(entryId)
                // flowOf(null) emits once, which combine needs, because combine emits nothing
                // until every source has emitted at least once.
                val semanticFlow = semanticAnalysisRepository?.observeEntry(entryId)
                    ?: flowOf(null)
                combine(
                    repository.observe(entryId),
                    commonOccurrenceFlow,
                    semanticFlow,
                ) { entry, commonOccurrence, semanticAnalysis ->
                    Triple(entry, commonOccurrence, semanticAnalysis)
                }.collect { (entry, commonOccurrence, semanticAnalysis) ->
                    _uiState.value = if (entry == null) {
                        EntryDetailUiState.Missing
                    } else {
                        EntryDetailUiState.Content(
                            entry,
                            commonOccurrence ?: EntryCommonOccurrenceState.Unavailable,
                            semanticAnalysis,
                        )
                    }
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancellation by a restart or by scope teardown keeps
                // propagating.
                throw cancellation
            } catch (_: StorageException) {
                // Collection ends here, and only retry subscribes again.
                _uiState.value = EntryDetailUiState.Error
            }
        }
    }
}
