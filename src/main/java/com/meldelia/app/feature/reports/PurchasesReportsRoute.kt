/*
 * Connects the deep-scan purchases screen to app dependencies: it observes the deep-scan
 * entitlement summary, builds the view model from that summary plus the billing catalog and
 * purchase-processor state, and renders the screen from the view model's state.
 */
package com.meldelia.app.feature.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.di.AppContainer

@Composable
fun PurchasesReportsRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the repository so recomposition reuses one summary flow instead of observing again.
    val summary = remember(appContainer.entitlementRepository) {
        appContainer.entitlementRepository.observeSummary(AnalysisProductCatalog.deepScan.productId)
    }
    // The factory is used only when no view model exists yet in this owner's store.
    val viewModel: PurchasesReportsViewModel = viewModel(
        factory = remember(summary, appContainer.billingRepository, appContainer.purchaseProcessor) {
            PurchasesReportsViewModelFactory(
                entitlementSummary = summary,
                billingCatalog = appContainer.billingRepository.catalog,
                processingState = appContainer.purchaseProcessor.processingState,
                requestReconciliation = appContainer.purchaseProcessor::onForeground,
            )
        },
    )
    // Collects only while the lifecycle is at least STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    PurchasesReportsScreen(
        state = state,
        actions = PurchasesReportsActions(
            onBack = onBack,
            onReconcile = viewModel::reconcile,
            onHistory = onHistory,
        ),
        modifier = modifier,
    )
}
