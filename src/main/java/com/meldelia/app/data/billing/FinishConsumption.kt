package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.ConsumptionStatus
import com.meldelia.app.core.billing.EntitlementAvailability

internal suspend fun RoomEntitlementRepository.finishConsumption(purchaseToken: String) {
    val purchase = requireNotNull(dao.getPurchase(purchaseToken))
    val entitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken))
    validatePurchaseEntitlementPair(purchase, entitlement)
    // An already-completed purchase returns without writing anything, so repeated calls are
    // harmless, but only if its entitlement already reached AVAILABLE.
    if (purchase.consumptionStatusKey == ConsumptionStatus.COMPLETE.storageKey) {
        require(entitlement.availabilityStatusKey == EntitlementAvailability.AVAILABLE.storageKey)
        return
    }
    require(purchase.consumptionStatusKey == ConsumptionStatus.IN_PROGRESS.storageKey)
    // One timestamp is shared by both updates so the purchase and entitlement rows record the same
    // completion time.
    val now = clock.instant().toEpochMilli()
    // The update only matches a row still IN_PROGRESS; any other count means another writer
    // changed it after the read above.
    check(
        dao.updateConsumptionStatus(
            purchaseToken = purchaseToken,
            expectedStatuses = listOf(ConsumptionStatus.IN_PROGRESS.storageKey),
            newStatus = ConsumptionStatus.COMPLETE.storageKey,
            updatedAtUtcMillis = now,
        ) == 1,
    ) { "Consumption completion lost its purchase guard" }
    // The entitlement must still be FINALIZING; otherwise the purchase is already COMPLETE while
    // the entitlement was left unchanged.
    check(
        dao.updateEntitlementAvailabilityForPurchaseToken(
            purchaseToken = purchaseToken,
            expectedAvailability = EntitlementAvailability.FINALIZING.storageKey,
            newAvailability = EntitlementAvailability.AVAILABLE.storageKey,
            updatedAtUtcMillis = now,
        ) == 1,
    ) { "Consumption completion lost its entitlement guard" }
    // Re-read both rows and make sure the stored pair is still consistent.
    val finalPurchase = requireNotNull(dao.getPurchase(purchaseToken))
    val finalEntitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken))
    validatePurchaseEntitlementPair(finalPurchase, finalEntitlement)
}
