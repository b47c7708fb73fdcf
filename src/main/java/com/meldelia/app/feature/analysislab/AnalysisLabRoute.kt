/*
 * Connects the analysis lab screen to app-level repositories. It builds flows for the entry count,
 * the entitlement summary and nonterminal deep scan reports, then gives them to a view model
 * factory along with the deep scan coordinator's start and retry functions. The screen is drawn
 * from the view model's state. One-shot effects are collected here because they need an Activity
 * or navigation: purchase launches report their result back to the view model, and report openings
 * go to the caller's callback.
 */
package com.meldelia.app.feature.analysislab

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingLaunchResult
import com.meldelia.app.core.ui.findActivity
import com.meldelia.app.di.AppContainer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun AnalysisLabRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onReport: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val entryCount = remember(appContainer.entryRepository) {
        // Only the entry count is passed on, and distinctUntilChanged stops list updates that
        // leave the size unchanged from emitting again.
        appContainer.entryRepository.observeAllForAnalysis().map { it.size }.distinctUntilChanged()
    }
    val entitlementSummary = remember(appContainer.entitlementRepository) {
        appContainer.entitlementRepository.observeSummary(AnalysisProductCatalog.deepScan.productId)
    }
    val nonterminalReports = remember(appContainer.deepScanRepository) {
        appContainer.deepScanRepository.observeNonterminalReport()
    }
    // The keys cover every input, so the factory is rebuilt only when a dependency instance
    // changes. viewModel() still reuses a stored view model, so a new factory does not by itself
    // create a new one.
    val viewModelFactory = remember(
        entryCount,
        appContainer.billingRepository,
        entitlementSummary,
        nonterminalReports,
        appContainer.deepScanCoordinator,
    ) {
        AnalysisLabViewModelFactory(
            entryCount = entryCount,
            billingCatalog = appContainer.billingRepository.catalog,
            entitlementSummary = entitlementSummary,
            nonterminalReports = nonterminalReports,
            startDeepScan = appContainer.deepScanCoordinator::startNew,
            retryDeepScan = appContainer.deepScanCoordinator::retry,
        )
    }
    val viewModel: AnalysisLabViewModel = viewModel(factory = viewModelFactory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The long-running effect below always calls the latest onReport without restarting when the
    // caller passes a new lambda.
    val updatedOnReport by rememberUpdatedState(onReport)

    LaunchedEffect(viewModel, appContainer.billingFlowLauncher) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is AnalysisLabEffect.LaunchPurchase -> {
                    // If no Activity is found, the launch counts as UNAVAILABLE, so the view model
                    // still receives a result.
                    val activity = context.findActivity()
                    val result = activity?.let {
                        appContainer.billingFlowLauncher.launch(it, effect.productId)
                    } ?: BillingLaunchResult.UNAVAILABLE
                    viewModel.onPurchaseLaunchResult(result)
                }
                is AnalysisLabEffect.OpenReport -> {
                    updatedOnReport(effect.reportId)
                }
            }
        }
    }

    AnalysisLabScreen(
        state = state,
        actions = AnalysisLabActions(
            onBack = onBack,
            onDeepScanAction = viewModel::onDeepScanAction,
            onRetry = viewModel::retry,
            onDialogConfirm = viewModel::confirmDeepScanDialog,
            onDialogDismiss = viewModel::dismissDeepScanDialog,
            onMessageDismiss = viewModel::clearMessage,
        ),
        modifier = modifier,
    )
}
