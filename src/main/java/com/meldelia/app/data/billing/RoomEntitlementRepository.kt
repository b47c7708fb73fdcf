package com.meldelia.app.data.billing

import android.util.Log
import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.ConsumptionAttempt
import com.meldelia.app.core.billing.ConsumptionStatus
import com.meldelia.app.core.billing.EntitlementAvailability
import com.meldelia.app.core.billing.EntitlementRepository
import com.meldelia.app.core.billing.EntitlementStorageException
import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.core.billing.GrantResult
import com.meldelia.app.core.billing.GrantStatus
import com.meldelia.app.core.billing.PurchaseLedgerState
import com.meldelia.app.core.billing.StorePurchase
import com.meldelia.app.core.billing.StorePurchaseState
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.local.EntitlementSummaryRow
import com.meldelia.app.data.local.entity.AnalysisEntitlementEntity
import com.meldelia.app.data.local.entity.BillingPurchaseEntity
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class RoomEntitlementRepository(
    private val database: MeldeliaDatabase,
    private val clock: Clock = Clock.systemUTC(),
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) : EntitlementRepository {
    private val dao = database.billingDao()

    override fun observeSummary(productId: String): Flow<EntitlementSummary> {
        // Checked before the Flow is built, so an unsupported product throws at the call rather
        // than on collection.
        requireSupportedProduct(productId)
        return dao.observeEntitlementSummary(productId)
            .map { row -> row.toDomain() }
            .catch { cause -> throw stableFailure("summary observation", cause) }
    }

    override suspend fun currentSummary(productId: String): EntitlementSummary {
        requireSupportedProduct(productId)
        return storage("summary read") {
            // The summary is read inside a transaction, so its counts come from a single
            // consistent state.
            database.withTransaction {
                dao.getEntitlementSummary(productId).toDomain()
            }
        }
    }

    override suspend fun recordPending(purchase: StorePurchase) {
        validatePurchaseInput(purchase, StorePurchaseState.PENDING)
        storage("pending purchase write") {
            database.withTransaction {
                // A token that is already stored is only validated and never overwritten.
                // Recording the same pending purchase twice, or recording one that is already
                // purchased, changes nothing.
                val existing = dao.getPurchase(purchase.purchaseToken)
                if (existing == null) {
                    dao.insertPurchase(
                        purchase.toEntity(clock.millis(), PurchaseLedgerState.PENDING),
                    )
                } else {
                    validatePurchaseEntity(existing)
                }
            }
        }
    }

    override suspend fun reconcilePendingPurchases(
        currentPurchaseTokens: Set<String>,
    ) {
        // With an empty set, every PENDING row is deleted.
        val tokens = currentPurchaseTokens.toSet()
        require(tokens.none(String::isBlank)) { "Purchase tokens must not be blank" }
        storage("pending purchase reconciliation") {
            database.withTransaction {
                // Pending purchases the store no longer reports are dropped from the ledger.
                dao.getPurchasesByState(PurchaseLedgerState.PENDING.storageKey)
                    .filterNot { pending -> pending.purchaseToken in tokens }
                    .forEach { stale ->
                        validatePurchaseEntity(stale)
                        dao.deletePurchase(stale.purchaseToken)
                    }
            }
        }
    }

    // Idempotent per token. A second call for a granted token only rechecks the stored pair and
    // returns ALREADY_GRANTED, so no second entitlement is inserted.
    override suspend fun grantPurchased(
        purchase: StorePurchase,
        quantity: Int,
    ): GrantResult {
        validatePurchaseInput(purchase, StorePurchaseState.PURCHASED)
        require(quantity == AnalysisProductCatalog.deepScan.grant.quantity) {
            "Purchase quantity must match the supported catalog grant"
        }
        return storage("purchase grant") {
            database.withTransaction {
                val now = clock.millis()
                val existing = dao.getPurchase(purchase.purchaseToken)
                if (existing != null && existing.grantStatusKey == GrantStatus.GRANTED.storageKey) {
                    val entitlement = requireNotNull(dao.getEntitlementForPurchase(existing.purchaseToken)) {
                        "Granted purchase has no entitlement"
                    }
                    validatePurchaseEntitlementPair(existing, entitlement)
                    GrantResult.ALREADY_GRANTED
                } else {
                    // A stored row that is not yet granted, such as one written by recordPending,
                    // is reused. It keeps its createdAt and moves to PURCHASED, while a new token
                    // gets a fresh row.
                    existing?.let { stored -> validatePurchaseEntity(stored) }
                    val base = existing ?: purchase.toEntity(now, PurchaseLedgerState.PURCHASED)
                    val granted = base.copy(
                        purchaseStateKey = PurchaseLedgerState.PURCHASED.storageKey,
                        grantStatusKey = GrantStatus.GRANTED.storageKey,
                        updatedAtEpochMs = now,
                    )
                    // The entitlement starts as FINALIZING because consumption is still
                    // NOT_REQUESTED. It becomes AVAILABLE only in markConsumptionSucceeded.
                    val entitlement = AnalysisEntitlementEntity(
                        entitlementId = idGenerator(),
                        productId = PRODUCT_ID,
                        grantTypeKey = PURCHASE_GRANT_TYPE,
                        purchaseToken = granted.purchaseToken,
                        availabilityStatusKey = EntitlementAvailability.FINALIZING.storageKey,
                        quantityGranted = quantity,
                        quantityRemaining = quantity,
                        quantityReserved = 0,
                        createdAtEpochMs = now,
                        updatedAtEpochMs = now,
                    )
                    // Validated before anything is written, so an inconsistent pair is never
                    // stored. idGenerator must return a canonical UUID, or the grant fails here.
                    validatePurchaseEntitlementPair(granted, entitlement)
                    // Both writes run in one transaction, so a granted purchase never exists
                    // without its entitlement.
                    dao.upsertPurchase(granted)
                    dao.insertEntitlement(entitlement)
                    GrantResult.GRANTED
                }
            }
        }
    }

    // These tokens are the purchases whose entitlement is still FINALIZING, meaning consumption
    // has not yet completed.
    override suspend fun getFinalizingPurchaseTokens(): List<String> {
        return storage("finalizing purchase read") {
            database.withTransaction {
                dao.getPurchaseTokensByAvailability(EntitlementAvailability.FINALIZING.storageKey)
            }
        }
    }

    override suspend fun beginConsumption(purchaseToken: String): ConsumptionAttempt {
        require(purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        return storage("consumption attempt") {
            database.withTransaction {
                val purchase = requireNotNull(dao.getPurchase(purchaseToken)) { "Unknown purchase token" }
                val entitlement = requireNotNull(dao.getEntitlementForPurchase(purchaseToken)) {
                    "Purchase has no entitlement"
                }
                validatePurchaseEntitlementPair(purchase, entitlement)
                val now = clock.millis()
                // The count goes up on every call whatever the current status. The first call
                // returns attempt 1, and a call after RETRYABLE returns 2.
                val attemptNumber = purchase.consumptionAttemptCount + 1
                dao.updatePurchase(
                    purchase.copy(
                        consumptionStatusKey = ConsumptionStatus.IN_PROGRESS.storageKey,
                        consumptionAttemptCount = attemptNumber,
                        lastConsumptionAttemptEpochMs = now,
                        updatedAtEpochMs = now,
                    ),
                )
                ConsumptionAttempt(purchaseToken, attemptNumber)
            }
        }
    }

    override suspend fun markConsumptionSucceeded(purchaseToken: String) {
        require(purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        storage("consumption completion") {
            database.withTransaction {
                val purchase = requireNotNull(dao.getPurchase(purchaseToken)) { "Unknown purchase token" }
                val entitlement = requireNotNull(dao.getEntitlementForPurchase(purchaseToken)) {
                    "Purchase has no entitlement"
                }
                validatePurchaseEntitlementPair(purchase, entitlement)
                val now = clock.millis()
                dao.updatePurchase(
                    purchase.copy(
                        consumptionStatusKey = ConsumptionStatus.COMPLETE.storageKey,
                        updatedAtEpochMs = now,
                    ),
                )
                // Purchase COMPLETE and entitlement AVAILABLE are written together. If only one of
                // them changed, every later pair validation for this token would fail.
                dao.updateEntitlement(
                    entitlement.copy(
                        availabilityStatusKey = EntitlementAvailability.AVAILABLE.storageKey,
                        updatedAtEpochMs = now,
                    ),
                )
            }
        }
    }

    override suspend fun markConsumptionRetryable(purchaseToken: String) {
        require(purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        storage("consumption retry") {
            database.withTransaction {
                val purchase = requireNotNull(dao.getPurchase(purchaseToken)) { "Unknown purchase token" }
                val entitlement = requireNotNull(dao.getEntitlementForPurchase(purchaseToken)) {
                    "Purchase has no entitlement"
                }
                validatePurchaseEntitlementPair(purchase, entitlement)
                // The entitlement stays FINALIZING, which the pair rule requires for any status
                // other than COMPLETE.
                dao.updatePurchase(
                    purchase.copy(
                        consumptionStatusKey = ConsumptionStatus.RETRYABLE.storageKey,
                        updatedAtEpochMs = clock.millis(),
                    ),
                )
            }
        }
    }


    // Cancellation is rethrown untouched so coroutine cancellation is never reported as a storage
    // failure. An EntitlementStorageException passes through as is, so it is not wrapped or logged
    // twice. Anything else, including a failed require on a stored row inside the block, is logged
    // and becomes an EntitlementStorageException. Argument checks made before calling this still
    // throw IllegalArgumentException directly.
    private suspend fun <T> storage(action: String, block: suspend () -> T): T {
        return try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: EntitlementStorageException) {
            throw cause
        } catch (cause: Throwable) {
            throw stableFailure(action, cause)
        }
    }

    // Shared with the Flow catch in observeSummary, so it repeats the same cancellation and
    // pass-through rules as storage.
    private fun stableFailure(action: String, cause: Throwable): EntitlementStorageException {
        if (cause is CancellationException) throw cause
        if (cause is EntitlementStorageException) return cause
        Log.e(LOG_TAG, "Room entitlement $action failed", cause)
        return EntitlementStorageException(cause)
    }

    private fun validatePurchaseInput(
        purchase: StorePurchase,
        expectedState: StorePurchaseState,
    ) {
        require(purchase.purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        // The product list must hold exactly one entry, the supported product. This is why
        // toEntity can store PRODUCT_ID alone.
        require(purchase.productIds == listOf(PRODUCT_ID)) {
            "Purchase must contain the supported product only"
        }
        require(purchase.purchaseTimeEpochMs >= 0L) { "Purchase time must not be negative" }
        require(purchase.state == expectedState) { "Purchase has the wrong state" }
    }

    private fun validatePurchaseEntity(entity: BillingPurchaseEntity) {
        require(entity.purchaseToken.isNotBlank())
        require(entity.productId == PRODUCT_ID)
        require(entity.purchaseTimeEpochMs >= 0L)
        require(entity.createdAtEpochMs >= 0L)
        require(entity.updatedAtEpochMs >= entity.createdAtEpochMs)
        val purchaseState = enumForKey<PurchaseLedgerState>(entity.purchaseStateKey) { value ->
            value.storageKey
        }
        val grantStatus = enumForKey<GrantStatus>(entity.grantStatusKey) { value ->
            value.storageKey
        }
        val consumptionStatus = enumForKey<ConsumptionStatus>(entity.consumptionStatusKey) { value ->
            value.storageKey
        }
        require(entity.consumptionAttemptCount >= 0)
        // The attempt count and the last-attempt time are set together: either 0 with null, or a
        // positive count with a timestamp.
        require(
            (entity.consumptionAttemptCount == 0 && entity.lastConsumptionAttemptEpochMs == null) ||
                (entity.consumptionAttemptCount > 0 && entity.lastConsumptionAttemptEpochMs != null),
        )
        // NOT_REQUESTED holds exactly when no attempt has been made.
        require(
            (consumptionStatus == ConsumptionStatus.NOT_REQUESTED) ==
                (entity.consumptionAttemptCount == 0),
        )
        entity.lastConsumptionAttemptEpochMs?.let { attemptedAt ->
            require(attemptedAt >= 0L && attemptedAt <= entity.updatedAtEpochMs)
        }
        // Only a PURCHASED row can be granted, and only a granted row can be consumed.
        if (purchaseState != PurchaseLedgerState.PURCHASED) {
            require(grantStatus == GrantStatus.NOT_GRANTED)
            require(consumptionStatus == ConsumptionStatus.NOT_REQUESTED)
            require(entity.consumptionAttemptCount == 0)
        }
        if (grantStatus == GrantStatus.NOT_GRANTED) {
            require(consumptionStatus == ConsumptionStatus.NOT_REQUESTED)
        }
        if (consumptionStatus != ConsumptionStatus.NOT_REQUESTED) {
            require(purchaseState == PurchaseLedgerState.PURCHASED)
            require(grantStatus == GrantStatus.GRANTED)
            require(entity.consumptionAttemptCount > 0)
        }
    }

    private fun validateEntitlementEntity(
        entity: AnalysisEntitlementEntity,
        purchaseToken: String,
    ) {
        requireCanonicalUuid(entity.entitlementId)
        require(entity.productId == PRODUCT_ID)
        require(entity.grantTypeKey == PURCHASE_GRANT_TYPE)
        require(entity.purchaseToken == purchaseToken)
        enumForKey<EntitlementAvailability>(entity.availabilityStatusKey) { value ->
            value.storageKey
        }
        require(entity.quantityGranted > 0)
        // Quantities must satisfy 0 <= reserved <= remaining <= granted, with granted > 0. A fresh
        // grant of 1 gives granted 1, remaining 1, reserved 0.
        require(entity.quantityRemaining in 0..entity.quantityGranted)
        require(entity.quantityReserved in 0..entity.quantityRemaining)
        require(entity.createdAtEpochMs >= 0L)
        require(entity.updatedAtEpochMs >= entity.createdAtEpochMs)
    }

    // A granted pair must have a PURCHASED and GRANTED purchase. The entitlement is AVAILABLE
    // exactly when consumption is COMPLETE, and FINALIZING in every other consumption state.
    private fun validatePurchaseEntitlementPair(
        purchase: BillingPurchaseEntity,
        entitlement: AnalysisEntitlementEntity,
    ) {
        validatePurchaseEntity(purchase)
        validateEntitlementEntity(entitlement, purchase.purchaseToken)
        require(purchase.purchaseStateKey == PurchaseLedgerState.PURCHASED.storageKey)
        require(purchase.grantStatusKey == GrantStatus.GRANTED.storageKey)
        val expectedAvailability = if (purchase.consumptionStatusKey ==
            ConsumptionStatus.COMPLETE.storageKey
        ) {
            EntitlementAvailability.AVAILABLE
        } else {
            EntitlementAvailability.FINALIZING
        }
        require(entitlement.availabilityStatusKey == expectedAvailability.storageKey) {
            "Purchase consumption and entitlement availability contradict each other"
        }
    }

    private fun StorePurchase.toEntity(
        nowEpochMs: Long,
        state: PurchaseLedgerState,
    ): BillingPurchaseEntity {
        return BillingPurchaseEntity(
            purchaseToken = purchaseToken,
            productId = PRODUCT_ID,
            purchaseTimeEpochMs = purchaseTimeEpochMs,
            orderId = orderId,
            purchaseStateKey = state.storageKey,
            grantStatusKey = GrantStatus.NOT_GRANTED.storageKey,
            consumptionStatusKey = ConsumptionStatus.NOT_REQUESTED.storageKey,
            consumptionAttemptCount = 0,
            lastConsumptionAttemptEpochMs = null,
            createdAtEpochMs = nowEpochMs,
            updatedAtEpochMs = nowEpochMs,
        )
    }

    private fun EntitlementSummaryRow.toDomain(): EntitlementSummary {
        return EntitlementSummary(
            available,
            reserved,
            finalizing,
            pending,
        )
    }

    private inline fun <reified T : Enum<T>> enumForKey(
        key: String,
        storageKey: (T) -> String,
    ): T {
        // Throws if no enum value matches the key, and also if two values share the same storage
        // key.
        return enumValues<T>().singleOrNull { value -> storageKey(value) == key }
            ?: throw IllegalArgumentException("Unknown entitlement storage key")
    }

    private fun requireSupportedProduct(productId: String) {
        require(productId == PRODUCT_ID) {
            "Only the supported Deep Scan product is accepted"
        }
    }

    private companion object {
        const val LOG_TAG = "MeldeliaStorage"
        const val PURCHASE_GRANT_TYPE = "purchase"
        val PRODUCT_ID = AnalysisProductCatalog.deepScan.productId
    }
}
