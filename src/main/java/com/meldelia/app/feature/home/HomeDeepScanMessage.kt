/*
 * Enumerates the deep scan messages: purchase outcomes, an already-owned reconcile, missing
 * entries or entitlement, and failed start or retry.
 */
package com.meldelia.app.feature.home

enum class HomeDeepScanMessage {
    PURCHASE_CANCELLED,
    PURCHASE_UNAVAILABLE,
    PURCHASE_FAILED,
    RECONCILING_ALREADY_OWNED,
    NEEDS_ENTRIES,
    NO_ENTITLEMENT,
    START_FAILED,
    RETRY_FAILED,
}
