/*
 * Counts a product's entitlements in four buckets, and any negative count throws on construction.
 */
package com.meldelia.app.core.billing

data class EntitlementSummary(
    val available: Int,
    val reserved: Int,
    val finalizing: Int,
    val pending: Int,
) {
    init {
        require(listOf(available, reserved, finalizing, pending).all { it >= 0 }) {
            "Entitlement summary quantities must not be negative"
        }
    }
}
