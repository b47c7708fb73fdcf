/*
 * Turns the repository's everyday-exposure stream into UI state, held as a StateFlow in the view
 * model's scope. A null summary becomes NotEnoughData and any other summary becomes Content.
 */
package com.meldelia.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

class EverydayExposureViewModel(
    repository: CommonOccurrenceAnalysisRepository,
) : ViewModel() {
    val uiState: StateFlow<EverydayExposureUiState> = repository.observeEverydayExposure()
        .map { summary ->
            if (summary != null) {
                EverydayExposureUiState.Content(summary = summary)
            } else {
                EverydayExposureUiState.NotEnoughData
            }
        }
        .onStart {
            // The upstream stops five seconds after the last subscriber leaves. On restart, the
            // retained last value is followed by Loading before the next summary arrives.
            emit(EverydayExposureUiState.Loading)
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = EverydayExposureUiState.Loading,
        )
}
