/*
 * Store products with the connection state and the ids reported unavailable.
 */
package com.meldelia.app.core.billing

data class BillingCatalog(
    val connectionState: BillingConnectionState,
    val products: List<StoreProduct>,
    val unavailableProductIds: Set<String>,
)
