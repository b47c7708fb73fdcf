/*
 * Composable entry point for one pattern's evidence screen. It pulls repositories from the app
 * container, builds an EvidenceViewModel through a factory, and hands the collected state and
 * callbacks to EvidenceScreen.
 */
package com.meldelia.app.feature.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.meldelia.app.di.AppContainer

@Composable
fun EvidenceRoute(
    appContainer: AppContainer,
    patternId: String,
    onBack: () -> Unit,
    onEntrySelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.patternsAnalysisRepository
    val commonOccurrenceAnalysisRepository = appContainer.commonOccurrenceAnalysisRepository
    // Remembered against the repository so every recomposition passes the same flow instance. A
    // fresh instance would change the key below and rebuild the factory each time.
    val semanticModelEntryIds = remember(commonOccurrenceAnalysisRepository) {
        appContainer.commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds()
    }
    val factory = remember(repository, patternId, semanticModelEntryIds) {
        EvidenceViewModelFactory(repository, patternId, semanticModelEntryIds)
    }
    val viewModel: EvidenceViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    EvidenceScreen(
        state = state,
        onBack = onBack,
        onRetry = viewModel::retry,
        onEntrySelected = onEntrySelected,
        modifier = modifier,
    )
}
