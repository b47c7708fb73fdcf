package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.ConsumptionAttempt
import com.meldelia.app.core.billing.ConsumptionStatus
import com.meldelia.app.core.billing.EntitlementAvailability
import com.meldelia.app.core.billing.GrantStatus
import com.meldelia.app.core.billing.PurchaseLedgerState

/**
 * Null means consumption already completed; missing rows or inconsistent states throw.
 */
suspend fun RoomEntitlementRepository.beginConsumption(
    purchaseToken: String,
): ConsumptionAttempt? {
    val purchase = requireNotNull(dao.getPurchase(purchaseToken)) {
        "Consumption purchase was not found"
    }
    val entitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken)) {
        "Consumption purchase has no entitlement"
    }
    validatePurchaseEntitlementPair(purchase, entitlement)
    if (
        purchase.consumptionStatusKey == ConsumptionStatus.COMPLETE.storageKey
    ) {
        // A completed consumption must leave the entitlement AVAILABLE.
        require(
            entitlement.availabilityStatusKey ==
                EntitlementAvailability.AVAILABLE.storageKey
        )
        return null
    }
    require(purchase.purchaseStateKey == PurchaseLedgerState.PURCHASED.storageKey)
    require(purchase.grantStatusKey == GrantStatus.GRANTED.storageKey)
    // Read before the update, so it reflects only attempts made before this one.
    val priorAttemptExisted = purchase.consumptionAttemptCount > 0
    val now = clock.instant().toEpochMilli()
    // Guarded update: exactly one row must move into IN_PROGRESS.
    val guard = dao.recordConsumptionAttempt(
        purchaseToken = purchaseToken,
        purchaseState = PurchaseLedgerState.PURCHASED.storageKey,
        allowedConsumptionStatuses = listOf(
            ConsumptionStatus.NOT_REQUESTED.storageKey,
            ConsumptionStatus.IN_PROGRESS.storageKey,
            ConsumptionStatus.RETRYABLE.storageKey,
        ),
        consumptionStatus = ConsumptionStatus.IN_PROGRESS.storageKey,
        updatedAt = now,
    )
    // Zero rows means the purchase changed after it was read; allowing IN_PROGRESS lets an attempt
    // already in progress start again.
    check(guard == 1) { "Consumption attempt lost its guard" }
    // Reread to get the attempt count as stored by the update.
    val updated = requireNotNull(dao.getPurchase(purchaseToken))
    validatePurchaseEntitlementPair(updated, entitlement)
    return ConsumptionAttempt(
        purchaseToken = purchaseToken,
        attemptNumber = updated.consumptionAttemptCount,
        priorAttemptExisted = priorAttemptExisted,
    )
}
