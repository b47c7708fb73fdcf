/*
 * Composable route that connects the deep-scan report screen to its data and navigation. It builds
 * remembered flows for the report and for the set of analysed entry ids, then hands them, along
 * with repository and coordinator callbacks, to a view-model factory. It collects the view model's
 * UI state and its one-shot effects. OpenEntry effects go to the caller's onEntry, and user
 * actions go straight to view-model methods.
 */
package com.meldelia.app.feature.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.di.AppContainer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun DeepScanReportRoute(
    appContainer: AppContainer,
    reportId: String,
    onBack: () -> Unit,
    onEntry: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val report = remember(appContainer.deepScanRepository, reportId) {
        appContainer.deepScanRepository.observeReport(reportId)
    }
    // Entries are reduced to an insertion-ordered set of ids, and distinctUntilChanged drops
    // emissions whose id set is unchanged.
    val entryIds = remember(appContainer.entryRepository) {
        appContainer.entryRepository.observeAllForAnalysis()
            .map { entries -> entries.mapTo(linkedSetOf(), SynchronicityEntry::id) }
            .distinctUntilChanged()
    }
    // Because the factory is keyed on the flows and reportId, a new report id builds a new
    // factory. viewModel() still returns any view model already stored for this owner, and in that
    // case the factory is ignored.
    val factory = remember(
        appContainer.entryRepository,
        appContainer.deepScanCoordinator,
        reportId,
        report,
        entryIds
    ) {
        DeepScanReportViewModelFactory(
            reportId = reportId,
            report = report,
            entryIds = entryIds,
            getEntry = appContainer.entryRepository::get,
            retryReport = appContainer.deepScanCoordinator::retry,
            cancelReport = appContainer.deepScanCoordinator::cancel
        )
    }
    val viewModel: DeepScanReportViewModel = viewModel(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Lets the long-running collector call the latest onEntry without restarting when the caller
    // passes a new lambda.
    val currentOnEntry by rememberUpdatedState(onEntry)
    // Keyed on the view model, so effect collection restarts only when a different instance is
    // returned.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is DeepScanReportEffect.OpenEntry -> {
                    currentOnEntry(effect.entryId)
                }
            }
        }
    }

    DeepScanReportScreen(
        state = state,
        actions = DeepScanReportActions(
            onBack = onBack,
            onReload = viewModel::reload,
            onRetry = viewModel::retry,
            onCancelRequest = viewModel::requestCancel,
            onCancelConfirm = viewModel::confirmCancel,
            onCancelDismiss = viewModel::dismissCancel,
            onOpenSupportingEntry = viewModel::openSupportingEntry
        ),
        modifier = modifier
    )
}
