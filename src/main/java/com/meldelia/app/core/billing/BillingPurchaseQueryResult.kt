/*
 * Holds the result of a purchase query, which is either the store's purchases or a failure.
 */
package com.meldelia.app.core.billing

sealed interface BillingPurchaseQueryResult {
    data class Success(val purchases: List<StorePurchase>) : BillingPurchaseQueryResult

    data class Failed(val failure: BillingFailure) : BillingPurchaseQueryResult
}
