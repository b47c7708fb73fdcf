/*
 * Immutable record of one store purchase: token, products, order id, state.
 */
package com.meldelia.app.core.billing

data class StorePurchase(
    val purchaseToken: String,
    val productIds: List<String>,
    val purchaseTimeEpochMs: Long,
    val orderId: String?,
    val state: StorePurchaseState,
)
