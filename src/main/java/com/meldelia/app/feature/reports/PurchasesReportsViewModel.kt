/*
 * Builds the purchases and reports screen state by combining the entitlement, billing catalog and
 * purchase processing flows into one StateFlow. A reconciliation status is written both by
 * processing events and by calls to reconcile(). reconcile() sets that status, invokes the
 * injected callback, then increments a generation counter. The counter makes flatMapLatest cancel
 * the running combine and start a new one, which emits Loading first. The catalog extension
 * functions decide whether the deep scan product can be bought, and expose its price only in that
 * case.
 */
package com.meldelia.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.data.billing.PurchaseProcessingState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingConnectionState

class PurchasesReportsViewModel(
    entitlementSummary: Flow<EntitlementSummary>,
    billingCatalog: Flow<BillingCatalog>,
    processingState: Flow<PurchaseProcessingState>,
    private val requestReconciliation: () -> Unit,
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
) : ViewModel() {
    /**
     * Written by reconcile() and by processing events; it is also a combine input, so each change
     * re-emits content.
     */
    private val reconciliationStatus = MutableStateFlow(PurchaseReconciliationStatus.IDLE)
    /**
     * The value itself is ignored; only changes matter, since each increment restarts the inner
     * combine through flatMapLatest.
     */
    private val reloadGeneration = MutableStateFlow(0L)

    /**
     * onEach runs only while combine collects this flow, so processing events update the status
     * only while uiState is being collected.
     */
    private val observedProcessingState: Flow<PurchaseProcessingState> =
        processingState.onEach { state ->
            reconciliationStatus.update { current ->
                when (state) {
                    PurchaseProcessingState.Reconciling -> {
                        PurchaseReconciliationStatus.RECONCILING
                    }
                    is PurchaseProcessingState.Failed -> {
                        PurchaseReconciliationStatus.FAILED
                    }
                    // Idle clears only RECONCILING; REQUESTED and FAILED stay, so an Idle arriving
                    // right after reconcile() set REQUESTED leaves REQUESTED in the state.
                    PurchaseProcessingState.Idle -> {
                        if (
                            current == PurchaseReconciliationStatus.RECONCILING
                        ) {
                            PurchaseReconciliationStatus.IDLE
                        } else {
                            current
                        }
                    }
                }
            }
        }

    val uiState: StateFlow<PurchasesReportsUiState> =
        reloadGeneration
            .flatMapLatest {
                // combine emits only after all four flows have emitted at least once; until then
                // the Loading from onStart remains the latest value.
                combine(
                    entitlementSummary,
                    billingCatalog,
                    observedProcessingState,
                    reconciliationStatus,
                ) { entitlement, catalog, _, status ->
                    PurchasesReportsUiState.Content(
                        availableDeepScans = entitlement.available,
                        reservedDeepScans = entitlement.reserved,
                        isPurchasePending = entitlement.pending > 0,
                        isFinalizingPurchase = entitlement.finalizing > 0,
                        catalogAvailability = catalog.deepScanAvailability(),
                        formattedPrice = catalog.deepScanPrice(),
                        reconciliationStatus = status,
                    )
                }
                    .map<PurchasesReportsUiState.Content, PurchasesReportsUiState> { it }
                    .onStart { emit(PurchasesReportsUiState.Loading) }
                    .catch { cause ->
                        if (cause is CancellationException) throw cause
                        // Any upstream failure other than cancellation becomes Error and ends this
                        // inner flow; a later reconcile() starts a fresh one through
                        // reloadGeneration.
                        emit(PurchasesReportsUiState.Error)
                    }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
                initialValue = PurchasesReportsUiState.Loading,
            )

    /**
     * The status becomes REQUESTED before the callback runs, and FAILED if the callback throws; in
     * both cases the generation bump re-collects every flow.
     */
    fun reconcile() {
        reconciliationStatus.value = PurchaseReconciliationStatus.REQUESTED
        try {
            requestReconciliation()
        } catch (e: Exception) {
            reconciliationStatus.value = PurchaseReconciliationStatus.FAILED
        }
        reloadGeneration.update { it + 1L }
    }

    private companion object {
        /**
         * Keeps upstream collection alive for 5 seconds after the last subscriber leaves, so a
         * brief gap between collectors does not restart it.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}

/**
 * Checks run in order, so a connection that is not READY takes precedence over the product being
 * listed as unavailable. The product must match exactly one catalog entry with a non-blank price;
 * zero or duplicate matches give PRODUCT_UNAVAILABLE.
 */
internal fun BillingCatalog.deepScanAvailability(): ReportCatalogAvailability =
    when {
        connectionState != BillingConnectionState.READY -> ReportCatalogAvailability.BILLING_UNAVAILABLE
        AnalysisProductCatalog.deepScan.productId in unavailableProductIds -> ReportCatalogAvailability.PRODUCT_UNAVAILABLE
        products
            .singleOrNull { product -> product.productId == AnalysisProductCatalog.deepScan.productId }
            ?.formattedPrice
            ?.isNotBlank() == true -> ReportCatalogAvailability.AVAILABLE
        else -> ReportCatalogAvailability.PRODUCT_UNAVAILABLE
    }

/**
 * Returns a price only when availability is AVAILABLE, which already required exactly one matching
 * entry, so single() here finds that same entry.
 */
internal fun BillingCatalog.deepScanPrice(): String? =
    deepScanAvailability()
        .takeIf { availability -> availability == ReportCatalogAvailability.AVAILABLE }
        ?.let {
            products
                .single { product -> product.productId == AnalysisProductCatalog.deepScan.productId }
                .formattedPrice
                .takeIf { price -> price.isNotBlank() }
        }
