package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.PurchaseLedgerState

internal suspend fun RoomEntitlementRepository.cancelStalePendingPurchases(purchaseTokens: Set<String>) {
    val now = clock.instant().toEpochMilli()
    // An empty token set cancels every pending purchase; all cancellations in one call share the
    // same timestamp.
    dao.getPurchasesByState(PurchaseLedgerState.PENDING.storageKey).forEach { purchase ->
        validatePurchaseEntity(purchase)
        // Pending purchases the store no longer reports are cancelled.
        if (purchase.purchaseToken !in purchaseTokens) {
            // The write matches only rows still PENDING, so a state change after the read fails
            // here.
            check(
                dao.updatePurchaseState(
                    purchaseToken = purchase.purchaseToken,
                    expectedStates = listOf(PurchaseLedgerState.PENDING.storageKey),
                    newState = PurchaseLedgerState.CANCELLED.storageKey,
                    updatedAtUtcMillis = now,
                ) == 1,
            ) { "Pending purchase cancellation lost its guard" }
        }
    }
}
