/*
 * Describes a store product, with its price held as an already formatted string.
 */
package com.meldelia.app.core.billing

data class StoreProduct(
    val productId: String,
    val title: String,
    val description: String,
    val formattedPrice: String,
)
