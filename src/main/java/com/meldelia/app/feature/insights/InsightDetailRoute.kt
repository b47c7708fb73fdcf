/*
 * Shows the detail screen for one pattern by building its view model through a factory tied to the
 * repository and pattern id, then feeding the view model's state and retry action to
 * InsightDetailScreen.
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
fun InsightDetailRoute(
    appContainer: AppContainer,
    patternId: String,
    onBack: () -> Unit,
    onSupportingEntries: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.patternsAnalysisRepository
    // The factory is rebuilt only when the repository or pattern id changes, so recomposition
    // reuses the same instance.
    val factory = remember(repository, patternId) {
        InsightDetailViewModelFactory(repository, patternId)
    }
    val viewModel: InsightDetailViewModel = viewModel(factory = factory)
    // Collection pauses while the lifecycle is below STARTED, so no state arrives while the screen
    // is hidden.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    InsightDetailScreen(
        state = uiState,
        onBack = onBack,
        onRetry = viewModel::retry,
        onSupportingEntries = onSupportingEntries,
        modifier = modifier,
    )
}
