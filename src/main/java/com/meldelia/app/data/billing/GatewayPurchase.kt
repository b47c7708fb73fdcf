/*
 * One purchase: token, covered product ids, epoch-millisecond time, optional order id and state.
 */
package com.meldelia.app.data.billing

data class GatewayPurchase(
    val purchaseToken: String,
    val productIds: List<String>,
    val purchaseTimeEpochMs: Long,
    val orderId: String?,
    val state: GatewayPurchaseState
)
