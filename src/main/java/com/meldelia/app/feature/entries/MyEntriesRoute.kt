/*
 * Builds the entries screen's view model from the app container's repositories, then passes its
 * collected state and action handler to the screen, with the navigation callbacks passed through
 * unchanged.
 */
package com.meldelia.app.feature.entries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.di.AppContainer

@Composable
fun MyEntriesRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onEntrySelected: (String) -> Unit,
    onEdit: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val entryRepository = appContainer.entryRepository
    val modelEntryIdsRepository = appContainer.commonOccurrenceAnalysisRepository

    // Remembered so that recomposition reuses one observation instead of asking the repository
    // again each time.
    val semanticModelEntryIds = remember(modelEntryIdsRepository) {
        appContainer.commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds()
    }
    val factory = remember(entryRepository, semanticModelEntryIds) {
        MyEntriesViewModelFactory(entryRepository, semanticModelEntryIds)
    }
    // The factory is used only when no view model of this type exists yet, so a later factory does
    // not replace the existing one.
    val viewModel: MyEntriesViewModel = viewModel(factory = factory)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    MyEntriesScreen(
        uiState = uiState,
        onBack = onBack,
        onEntrySelected = onEntrySelected,
        onEdit = onEdit,
        onAction = viewModel::onAction,
        modifier = modifier,
    )
}
