/*
 * Connects the everyday exposure screen to its data by taking the analysis repository from the app
 * container, building the view model through a factory, and drawing the screen from the collected
 * UI state.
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
fun EverydayExposureRoute(
	appContainer: AppContainer,
	onBack: () -> Unit,
	modifier: Modifier = Modifier,
) {
	val repository = appContainer.commonOccurrenceAnalysisRepository
	// The factory is keyed on the repository, so it is rebuilt only when the container returns a
	// different instance.
	val factory = remember(repository) {
		EverydayExposureViewModelFactory(repository)
	}
	// An existing view model for this owner is reused, so the factory only matters on first
	// creation.
	val viewModel: EverydayExposureViewModel = viewModel(factory = factory)
	// Collection pauses while the lifecycle is below started.
	val uiState by viewModel.uiState.collectAsStateWithLifecycle()
	EverydayExposureScreen(
		state = uiState,
		onBack = onBack,
		modifier = modifier,
	)
}
