/*
 * Stands in for a billing store that cannot be reached: it publishes a fixed catalog marked
 * unavailable and answers every query, consume or launch with a failure or does nothing. Callers
 * observe the same flows as with a working store.
 */
package com.meldelia.app.data.billing

import android.app.Activity
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.AnalysisProductDefinition
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.BillingConnectionState
import com.meldelia.app.core.billing.BillingConsumeResult
import com.meldelia.app.core.billing.BillingEvent
import com.meldelia.app.core.billing.BillingFailure
import com.meldelia.app.core.billing.BillingLaunchResult
import com.meldelia.app.core.billing.BillingPurchaseQueryResult
import com.meldelia.app.core.billing.BillingRepository
import com.meldelia.app.core.billing.StoreProduct
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class UnavailableBillingRepository : BillingRepository, BillingFlowLauncher {
    /**
     * Holds one constant value: no store products, but the set of supported analysis product IDs,
     * with duplicates removed by toSet.
     */
    override val catalog: StateFlow<BillingCatalog> = MutableStateFlow(
        BillingCatalog(
            BillingConnectionState.UNAVAILABLE,
            emptyList<StoreProduct>(),
            AnalysisProductCatalog.supported.map(AnalysisProductDefinition::productId).toSet()
        )
    ).asStateFlow()
    /**
     * The mutable flow is not kept anywhere, so nothing can emit and collectors simply wait.
     */
    override val events: SharedFlow<BillingEvent> = MutableSharedFlow<BillingEvent>().asSharedFlow()

    /**
     * A no-op, so the catalog stays UNAVAILABLE after a refresh.
     */
    override suspend fun connectAndRefresh() = Unit

    override suspend fun queryCurrentPurchases(): BillingPurchaseQueryResult.Failed =
        BillingPurchaseQueryResult.Failed(BillingFailure.SERVICE_UNAVAILABLE)

    /**
     * The token is ignored; the Retryable result tells callers the purchase is not consumed yet.
     */
    override suspend fun consume(purchaseToken: String): BillingConsumeResult.Retryable =
        BillingConsumeResult.Retryable(BillingFailure.SERVICE_UNAVAILABLE)

    /**
     * No billing screen is started for any product ID.
     */
    override fun launch(activity: Activity, productId: String): BillingLaunchResult =
        BillingLaunchResult.UNAVAILABLE

    override fun close() = Unit
}
