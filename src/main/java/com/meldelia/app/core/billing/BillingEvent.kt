/*
 * Events from the billing layer: a list of updated purchases, a user cancellation, or a failure.
 */
package com.meldelia.app.core.billing

sealed interface BillingEvent {
    data class PurchasesUpdated(val purchases: List<StorePurchase>) : BillingEvent
    data object UserCancelled : BillingEvent
    data class Failure(val failure: BillingFailure) : BillingEvent
}
