/*
 * Entry point composable that builds the dream world view model from the app container and hands
 * its state and retry action to the screen.
 */
@file:JvmName("DreamWorldRouteKt")

package com.meldelia.app.feature.dreamworld

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.meldelia.app.core.analysis.dreamworld.DreamWorldEngine
import com.meldelia.app.core.analysis.dreamworld.DreamWorldLayoutEngine
import com.meldelia.app.di.AppContainer

@Composable
fun DreamWorldRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onNewDream: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val factory = viewModelFactory {
        // Runs only when the current view model store has no DreamWorldViewModel yet, so the
        // engines are built once per store and not on each recomposition.
        initializer {
            DreamWorldViewModel(
                appContainer.entryRepository,
                DreamWorldEngine(appContainer.dreamAnalysisEngine),
                DreamWorldLayoutEngine(),
            )
        }
    }
    val viewModel: DreamWorldViewModel = viewModel(factory = factory)
    // The state is collected with lifecycle awareness, so the screen stops receiving updates while
    // the lifecycle is below started.
    DreamWorldScreen(
        state = viewModel.uiState.collectAsStateWithLifecycle().value,
        onBack = onBack,
        onRetry = viewModel::retry,
        onNewDream = onNewDream,
        modifier = modifier,
    )
}
