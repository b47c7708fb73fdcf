package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.ConsumptionStatus

/**
 * Moves consumption from IN_PROGRESS to RETRYABLE. A repeat call once RETRYABLE returns without
 * writing.
 */
internal suspend fun RoomEntitlementRepository.markConsumptionRetryable(purchaseToken: String) {
    val purchase = requireNotNull(dao.getPurchase(purchaseToken))
    val entitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken))
    purchase.validatePurchaseEntitlementPair(entitlement)
    if (purchase.consumptionStatusKey == ConsumptionStatus.RETRYABLE.storageKey) {
        return
    }
    require(
        purchase.consumptionStatusKey == ConsumptionStatus.IN_PROGRESS.storageKey
    )
    // Guarded on IN_PROGRESS, so a concurrent status change updates zero rows and throws.
    check(
        dao.updateConsumptionStatus(
            purchaseToken = purchaseToken,
            expectedStates = listOf(ConsumptionStatus.IN_PROGRESS.storageKey),
            consumptionStatus = ConsumptionStatus.RETRYABLE.storageKey,
            timestampMillis = clock.instant().toEpochMilli(),
        ) == 1
    ) { "Consumption retry transition lost its guard" }
    val finalPurchase = requireNotNull(dao.getPurchase(purchaseToken))
    val finalEntitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken))
    finalPurchase.validatePurchaseEntitlementPair(finalEntitlement)
}
