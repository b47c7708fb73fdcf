/*
 * Declares storage for entitlements that come from purchases. Callers can observe or read a
 * summary for each product and record granted or pending purchases. Pending purchases are
 * reconciled against the store's current token set. A token's consumption is tracked by beginning
 * an attempt and then marking it as succeeded or retryable.
 */
package com.meldelia.app.core.billing

import kotlinx.coroutines.flow.Flow

interface EntitlementRepository {
    fun observeSummary(productId: String): Flow<EntitlementSummary>
    suspend fun currentSummary(productId: String): EntitlementSummary

    /**
     * The two GrantResult cases let callers tell a new insert from a purchase that was already
     * granted.
     */
    suspend fun grantPurchased(
        purchase: StorePurchase,
        quantity: Int,
    ): GrantResult

    suspend fun recordPending(purchase: StorePurchase)

    suspend fun reconcilePendingPurchases(currentPurchaseTokens: Set<String>)

    suspend fun getFinalizingPurchaseTokens(): List<String>

    /**
     * Yields a ConsumptionAttempt whose count is at least 1, or null once consumption completed.
     */
    suspend fun beginConsumption(purchaseToken: String): ConsumptionAttempt?

    suspend fun markConsumptionSucceeded(purchaseToken: String)

    suspend fun markConsumptionRetryable(purchaseToken: String)
}
