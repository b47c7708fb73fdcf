/*
 * Models the purchases screen as loading, error, or content carrying deep-scan counts, purchase
 * progress flags, catalog availability, optional price and reconciliation status.
 */
package com.meldelia.app.feature.reports

sealed interface PurchasesReportsUiState {
    data object Loading : PurchasesReportsUiState

    data class Content(
        val availableDeepScans: Int,
        val reservedDeepScans: Int,
        val isPurchasePending: Boolean,
        val isFinalizingPurchase: Boolean,
        val catalogAvailability: ReportCatalogAvailability,
        val formattedPrice: String?,
        val reconciliationStatus: PurchaseReconciliationStatus,
    ) : PurchasesReportsUiState

    data object Error : PurchasesReportsUiState
}
