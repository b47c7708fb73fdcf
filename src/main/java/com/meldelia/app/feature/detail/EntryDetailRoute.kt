/*
 * Wires the app container into the entry detail screen. It builds a view-model factory from three
 * repositories, the semantic-analysis coordinator's retry and the entry id, then gets the view
 * model and collects its UI state. The state and callbacks go on to EntryDetailScreen.
 */
package com.meldelia.app.feature.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.di.AppContainer

@Composable
fun EntryDetailRoute(
    appContainer: AppContainer,
    entryId: String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit = {},
    onDreamAnalysis: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The factory is rebuilt only when one of the keyed repository instances or the entry id
    // changes, so recomposition reuses it.
    val factory = remember(
        appContainer.entryRepository,
        appContainer.commonOccurrenceAnalysisRepository,
        appContainer.semanticAnalysisRepository,
        entryId,
    ) {
        EntryDetailViewModelFactory(
            repository = appContainer.entryRepository,
            contextRepository = appContainer.commonOccurrenceAnalysisRepository,
            semanticAnalysisRepository = appContainer.semanticAnalysisRepository,
            semanticAnalysisRetry = appContainer.semanticAnalysisCoordinator::retry,
            entryId = entryId,
        )
    }
    val viewModel: EntryDetailViewModel = viewModel(factory = factory)
    // Collection runs only while the lifecycle is at least STARTED, so a backgrounded screen stops
    // observing.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Back, edit and analysis navigation pass straight through, while both retry actions go to the
    // view model.
    EntryDetailScreen(
        uiState = uiState,
        modifier = modifier,
        onBack = onBack,
        onRetry = viewModel::retry,
        onRetrySemanticAnalysis = viewModel::retrySemanticAnalysis,
        onEdit = onEdit,
        onDreamAnalysis = onDreamAnalysis,
    )
}
