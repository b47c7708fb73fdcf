/*
 * A purchase outcome with its purchases; the list is nullable, so null and empty differ.
 */
package com.meldelia.app.data.billing

data class GatewayPurchasesResult(
    val result: GatewayResult,
    val purchases: List<GatewayPurchase>?
)
