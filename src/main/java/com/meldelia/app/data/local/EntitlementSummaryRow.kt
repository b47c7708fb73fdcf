/*
 * Carries four integer counts as one immutable value with generated equality.
 */
package com.meldelia.app.data.local

data class EntitlementSummaryRow(
    val available: Int,
    val reserved: Int,
    val finalizing: Int,
    val pending: Int
)
