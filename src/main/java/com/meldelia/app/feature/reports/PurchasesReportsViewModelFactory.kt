/*
 * Builds PurchasesReportsViewModel instances for ViewModelProvider, passing along the three flows
 * and the reconciliation callback given at construction. Every create call returns a new view
 * model that shares those same flow and callback references. It accepts only classes that
 * PurchasesReportsViewModel can be assigned to.
 */
package com.meldelia.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.data.billing.PurchaseProcessingState
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

internal class PurchasesReportsViewModelFactory(
    private val entitlementSummary: Flow<EntitlementSummary>,
    private val billingCatalog: Flow<BillingCatalog>,
    private val processingState: Flow<PurchaseProcessingState>,
    private val requestReconciliation: () -> Unit,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for any other ViewModel type, so the unchecked cast
        // below cannot return an instance of the wrong class.
        require(modelClass.isAssignableFrom(PurchasesReportsViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return PurchasesReportsViewModel(
            entitlementSummary = entitlementSummary,
            billingCatalog = billingCatalog,
            processingState = processingState,
            requestReconciliation = requestReconciliation,
        ) as T
    }
}
