/*
 * Connects the analysis history screen to its view model. A factory built from the container's
 * report stream and the coordinator's retry and cancel functions creates the view model, whose
 * state is collected with lifecycle awareness and passed to the screen. User actions call
 * view-model methods directly, and open-report effects come back out to the caller's onReport
 * navigation callback.
 */
package com.meldelia.app.feature.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.meldelia.app.di.AppContainer

@Composable
fun AnalysisHistoryRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onReport: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on repository and coordinator, so observeReports is not called again on every
    // recomposition.
    val factory = remember(appContainer.deepScanRepository, appContainer.deepScanCoordinator) {
        AnalysisHistoryViewModelFactory(
            reports = appContainer.deepScanRepository.observeReports(),
            retryReport = appContainer.deepScanCoordinator::retry,
            cancelReport = appContainer.deepScanCoordinator::cancel
        )
    }
    val viewModel: AnalysisHistoryViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Lets the effect collector, keyed only on the view model, call the newest callback without
    // restarting.
    val currentOnReport by rememberUpdatedState(onReport)

    // Collection stops when the route leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is AnalysisHistoryEffect.OpenReport -> currentOnReport(effect.reportId)
            }
        }
    }

    AnalysisHistoryScreen(
        state = state,
        actions = AnalysisHistoryActions(
            onBack = onBack,
            onOpenReport = viewModel::openReport,
            onRetry = viewModel::retry,
            onCancelRequest = viewModel::requestCancel,
            onCancelConfirm = viewModel::confirmCancel,
            onCancelDismiss = viewModel::dismissCancel,
            onRetryLoad = viewModel::reload
        ),
        modifier = modifier
    )
}
