/*
 * Abstracts a billing client: suspend calls connect, query products and purchases, and consume
 * tokens, while purchase updates and disconnects arrive through registered listeners, and close
 * releases it.
 */
package com.meldelia.app.data.billing

import android.app.Activity

interface BillingClientGateway : AutoCloseable {
    fun setPurchaseUpdateListener(listener: (GatewayPurchasesResult) -> Unit)
    fun setDisconnectedListener(listener: () -> Unit)
    suspend fun connect(): GatewayResult
    suspend fun queryProducts(productIds: List<String>): GatewayProductsResult
    suspend fun queryPurchases(): GatewayPurchasesResult
    fun launch(activity: Activity, product: GatewayProduct, offerToken: String): GatewayResult
    suspend fun consume(purchaseToken: String): GatewayResult
}
