package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.GrantStatus
import com.meldelia.app.core.billing.PurchaseLedgerState
import com.meldelia.app.core.billing.StorePurchase

internal suspend fun RoomEntitlementRepository.recordPendingPurchase(purchase: StorePurchase) {
    val now = clock.instant().toEpochMilli()
    val existing = dao.getPurchase(purchase.purchaseToken)
    if (existing != null) {
        validatePurchaseEntity(existing)
        require(existing.productId == RoomEntitlementRepository.PRODUCT_ID)
        // Only rows that are neither PURCHASED nor GRANTED move to PENDING, so a repeated pending
        // report never downgrades a completed or granted purchase.
        if (
            existing.purchaseStateKey != PurchaseLedgerState.PURCHASED.storageKey &&
            existing.grantStatusKey != GrantStatus.GRANTED.storageKey
        ) {
            // The update is guarded on the state read above; a count other than 1 means another
            // writer changed the row first.
            check(
                dao.updatePurchaseState(
                    existing.purchaseToken,
                    listOf(existing.purchaseStateKey),
                    PurchaseLedgerState.PENDING.storageKey,
                    now,
                ) == 1
            ) { "Pending purchase transition lost its guard" }
        }
        return
    }
    dao.insertPurchase(
        toEntity(
            purchase,
            now,
            PurchaseLedgerState.PENDING,
        )
    )
}
