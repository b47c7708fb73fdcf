/*
 * Pairs a product query's outcome with the products it returned.
 */
package com.meldelia.app.data.billing

data class GatewayProductsResult(
    val result: GatewayResult,
    val products: List<GatewayProduct>
)
