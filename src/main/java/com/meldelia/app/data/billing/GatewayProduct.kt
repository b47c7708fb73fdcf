/*
 * A store product with its offers; details is untyped and defaults to null.
 */
package com.meldelia.app.data.billing

data class GatewayProduct(
    val productId: String,
    val title: String,
    val description: String,
    val offers: List<GatewayOffer>,
    val details: Any? = null
)
