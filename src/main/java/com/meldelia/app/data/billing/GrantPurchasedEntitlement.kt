package com.meldelia.app.data.billing

import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid
import com.meldelia.app.core.billing.EntitlementAvailability
import com.meldelia.app.core.billing.GrantResult
import com.meldelia.app.core.billing.GrantStatus
import com.meldelia.app.core.billing.PurchaseLedgerState
import com.meldelia.app.core.billing.StorePurchase
import com.meldelia.app.data.local.entity.AnalysisEntitlementEntity

/**
 * Records the purchase and grants it one entitlement per purchase token. Calling again for a token
 * already granted returns its existing entitlement and writes nothing.
 */
internal suspend fun RoomEntitlementRepository.grantPurchased(
    purchase: StorePurchase,
    quantity: Int,
): GrantResult {
    val timestamp = clock.instant().toEpochMilli()
    val existingPurchase = dao.getPurchase(purchase.purchaseToken)
    if (existingPurchase != null) {
        existingPurchase.validatePurchaseEntity()
        require(existingPurchase.productId == RoomEntitlementRepository.PRODUCT_ID)
        // Only a GRANTED purchase returns early; a stored purchase not yet granted falls through
        // and is granted now.
        if (existingPurchase.grantStatusKey == GrantStatus.GRANTED.storageKey) {
            val entitlement = dao.getEntitlementForPurchaseToken(purchase.purchaseToken)
                ?: throw IllegalArgumentException("Granted purchase has no entitlement")
            existingPurchase.validatePurchaseEntitlementPair(entitlement)
            return GrantResult.AlreadyGranted(entitlement.entitlementId)
        }
    }

    if (existingPurchase == null) {
        dao.insertPurchase(
            purchase.toEntity(
                timestampMillis = timestamp,
                purchaseState = PurchaseLedgerState.PURCHASED,
            )
        )
    } else if (existingPurchase.purchaseStateKey != PurchaseLedgerState.PURCHASED.storageKey) {
        // Compare-and-set on the state read above: if another writer changed it meanwhile, zero
        // rows update and this throws rather than overwriting.
        check(
            dao.updatePurchaseState(
                purchaseToken = existingPurchase.purchaseToken,
                expectedStates = listOf(existingPurchase.purchaseStateKey),
                purchaseState = PurchaseLedgerState.PURCHASED.storageKey,
                timestampMillis = timestamp,
            ) == 1
        ) { "Purchased-state transition lost its guard" }
    }

    // A purchase not yet granted must not already own an entitlement, so one token never gets two.
    check(dao.getEntitlementForPurchaseToken(purchase.purchaseToken) == null) {
        "Ungrantable purchase already has an entitlement"
    }
    val entitlementId = idGenerator()
    requireCanonicalUuid(entitlementId)
    // Starts FINALIZING with every purchased session available and none reserved.
    dao.insertEntitlement(
        AnalysisEntitlementEntity(
            entitlementId = entitlementId,
            productId = RoomEntitlementRepository.PRODUCT_ID,
            kind = "purchase",
            purchaseToken = purchase.purchaseToken,
            availability = EntitlementAvailability.FINALIZING.storageKey,
            rawQuantity = quantity,
            availableSessions = quantity,
            reservedSessions = 0,
            createdAtMillis = timestamp,
            updatedAtMillis = timestamp,
        )
    )
    // Grant status moves only from NOT_GRANTED to GRANTED; any other stored status updates zero
    // rows and throws.
    check(
        dao.updateGrantStatus(
            purchaseToken = purchase.purchaseToken,
            expectedStatus = GrantStatus.NOT_GRANTED.storageKey,
            grantStatus = GrantStatus.GRANTED.storageKey,
            timestampMillis = timestamp,
        ) == 1
    ) { "Grant-state transition lost its guard" }
    // Re-reads both stored rows so the pair is validated as persisted.
    val finalPurchase = requireNotNull(dao.getPurchase(purchase.purchaseToken))
    val finalEntitlement = requireNotNull(dao.getEntitlement(entitlementId))
    finalPurchase.validatePurchaseEntitlementPair(finalEntitlement)
    return GrantResult.Inserted(entitlementId)
}
