/*
 * Takes the entry repository and the semantic-entry-id stream from the container, hands both to
 * the view model factory, and passes the collected UI state down to TimelineScreen along with the
 * callbacks.
 */
package com.meldelia.app.feature.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.meldelia.app.di.AppContainer

/**
 * Liga o [TimelineScreen] ao [TimelineViewModel], criado pelo [TimelineViewModelFactory] com as
 * dependências do [AppContainer], e propaga estado/callbacks.
 */
@Composable
fun TimelineRoute(
    appContainer: AppContainer,
    onAdd: () -> Unit,
    onSearch: () -> Unit = {},
    onEntrySelected: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.entryRepository
    val commonOccurrenceAnalysisRepository = appContainer.commonOccurrenceAnalysisRepository
    // Keying remember on the repository calls observeSemanticModelEntryIds once per repository
    // instance, not on every recomposition. The result stays stable and can serve as a key for the
    // factory below.
    val semanticModelEntryIds =
        remember(commonOccurrenceAnalysisRepository) {
            appContainer.commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds()
        }
    // A new factory is built only when the repository or the stream changes. viewModel() still
    // returns any instance already stored for this owner, so the factory only matters when the
    // view model is first created.
    val factory =
        remember(repository, semanticModelEntryIds) {
            TimelineViewModelFactory(repository, semanticModelEntryIds)
        }
    val viewModel: TimelineViewModel = viewModel(factory = factory)
    // Collection pauses while the lifecycle is below STARTED, and reading through the delegate
    // recomposes on each new state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Remembering the bound reference gives TimelineScreen the same callback instance across
    // recompositions.
    val onRetry = remember(viewModel) { viewModel::retry }

    TimelineScreen(
        uiState = uiState,
        onAdd = onAdd,
        onRetry = onRetry,
        onSearch = onSearch,
        onEntrySelected = onEntrySelected,
        modifier = modifier,
    )
}
