/*
 * Builds the patterns screen's view model from three analysis repositories in the app container,
 * then renders PatternsScreen from its collected state, passing the navigation callbacks straight
 * through.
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
fun PatternsRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onPatternSelected: (String) -> Unit,
    onEverydayExposure: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.patternsAnalysisRepository
    val commonOccurrenceAnalysisRepository = appContainer.commonOccurrenceAnalysisRepository
    val semanticAnalysisRepository = appContainer.semanticAnalysisRepository
    // Keying remember on all three repositories rebuilds the factory only when one of them changes
    // identity, not on every recomposition.
    val factory = remember(
        repository,
        commonOccurrenceAnalysisRepository,
        semanticAnalysisRepository,
    ) {
        PatternsViewModelFactory(
            repository = repository,
            commonOccurrenceRepository = commonOccurrenceAnalysisRepository,
            semanticAnalysisRepository = semanticAnalysisRepository,
        )
    }
    val viewModel: PatternsViewModel = viewModel(factory = factory)
    // Collection follows the lifecycle, pausing while the owner is below STARTED, and each new
    // state recomposes PatternsScreen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Retry is remembered per view model, so the screen gets the same function reference across
    // recompositions.
    PatternsScreen(
        state = uiState,
        onBack = onBack,
        onRetry = remember(viewModel) { viewModel::retry },
        onInsightSelected = onPatternSelected,
        onEverydayExposure = onEverydayExposure,
        modifier = modifier,
    )
}
