/*
 * Exposes the billing connection as a catalog state flow and an event shared flow. Its suspending
 * calls connect and refresh, query current purchases and consume a token, and it must be closed
 * when no longer needed.
 */
package com.meldelia.app.core.billing

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface BillingRepository : AutoCloseable {
    val catalog: StateFlow<BillingCatalog>
    val events: SharedFlow<BillingEvent>

    suspend fun connectAndRefresh()
    suspend fun queryCurrentPurchases(): BillingPurchaseQueryResult
    suspend fun consume(purchaseToken: String): BillingConsumeResult
}
