/*
 * One purchasable offer: its token, display price and optional id, with untyped rental and
 * preorder details.
 */
package com.meldelia.app.data.billing

data class GatewayOffer(
    val offerToken: String,
    val formattedPrice: String,
    val offerId: String?,
    val rentalDetails: Any?,
    val preorderDetails: Any?
)
