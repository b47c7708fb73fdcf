/*
 * Keeps a Room-backed ledger of store purchases and the analysis entitlements they grant for the
 * single supported product. Each purchase token moves through pending, purchased, granted and
 * consumed states. Every write runs inside database.withTransaction, re-reads the rows it touched
 * and checks them with the validators, so any broken rule throws and Room rolls the whole
 * transaction back. Guarded DAO updates name the states they expect and must report exactly one
 * changed row. Failures inside storage or the summary flow reach callers as
 * EntitlementStorageException, while argument checks made before storage throw
 * IllegalArgumentException directly. The call order per token is recordPending (optional),
 * grantPurchased, beginConsumption, then markConsumptionSucceeded or markConsumptionRetryable.
 */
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

/**
 * Timestamps all come from clock and entitlement ids from idGenerator; a generated id that fails
 * requireCanonicalUuid makes grantPurchased throw, which rolls back its transaction.
 */
class RoomEntitlementRepository(
    private val database: MeldeliaDatabase,
    private val clock: Clock = Clock.systemUTC(),
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) : EntitlementRepository {
    // Every method except observeSummary calls this DAO inside a transaction opened on the same
    // database.
    private val dao = database.billingDao()

    // The product check runs when the flow is built, so a wrong id throws IllegalArgumentException
    // to the caller at once rather than during collection. Errors raised while collecting are
    // logged and rethrown as EntitlementStorageException, while cancellation passes through
    // stableFailure unchanged.
    override fun observeSummary(productId: String): Flow<EntitlementSummary> {
        requireSupportedProduct(productId)
        return dao.observeEntitlementSummary(productId)
            .map { row -> row.toDomain() }
            .catch { cause -> throw stableFailure("summary observation", cause) }
    }

    override suspend fun currentSummary(productId: String): EntitlementSummary {
        requireSupportedProduct(productId)
        return storage("summary read") {
            database.withTransaction {
                dao.getEntitlementSummary(productId).toDomain()
            }
        }
    }

    override suspend fun recordPending(purchase: StorePurchase) {
        // Input checks run before storage, so a blank token, a different product list, a negative
        // purchase time or a non-PENDING state throws IllegalArgumentException unwrapped and
        // nothing is written.
        validatePurchaseInput(purchase, StorePurchaseState.PENDING)
        storage("pending purchase write") {
            database.withTransaction {
                val now = clock.instant().toEpochMilli()
                val existing = dao.getPurchase(purchase.purchaseToken)
                // An existing row is never replaced. If it is already PURCHASED, the call changes
                // nothing. Otherwise, for example CANCELLED, it is moved back to PENDING with its
                // old state key as the guard, so a concurrent change makes the count differ from 1
                // and the check fail. A row already PENDING is rewritten to PENDING with the new
                // time.
                if (existing != null) {
                    validatePurchaseEntity(existing)
                    require(existing.productId == PRODUCT_ID)
                    if (
                        existing.purchaseStateKey != PurchaseLedgerState.PURCHASED.storageKey &&
                        existing.grantStatusKey != GrantStatus.GRANTED.storageKey
                    ) {
                        check(
                            dao.updatePurchaseState(
                                existing.purchaseToken,
                                listOf(existing.purchaseStateKey),
                                PurchaseLedgerState.PENDING.storageKey,
                                now,
                            ) == 1
                        ) { "Pending purchase transition lost its guard" }
                    }
                    // Returning here means the insert below runs only for tokens with no stored
                    // row.
                    return@withTransaction
                }
                dao.insertPurchase(purchase.toEntity(now, PurchaseLedgerState.PENDING))
            }
        }
    }

    override suspend fun reconcilePendingPurchases(
        currentPurchaseTokens: Set<String>,
    ) {
        // With an empty set, every PENDING row is cancelled.
        val tokens = currentPurchaseTokens.toSet()
        // This check sits outside storage, so a blank token throws IllegalArgumentException
        // directly and nothing is written.
        require(tokens.none(String::isBlank)) { "Purchase tokens must not be blank" }
        storage("pending purchase reconciliation") {
            database.withTransaction {
                val now = clock.instant().toEpochMilli()
                // All cancellations in one call share the same timestamp.
                dao.getPurchasesByState(PurchaseLedgerState.PENDING.storageKey).forEach { purchase ->
                    validatePurchaseEntity(purchase)
                    // Pending purchases the store no longer reports are cancelled.
                    if (purchase.purchaseToken !in tokens) {
                        // The guard expects PENDING, so a row changed since it was listed gives a
                        // count other than 1. The check then fails and every cancellation made in
                        // this call is rolled back.
                        check(
                            dao.updatePurchaseState(
                                purchaseToken = purchase.purchaseToken,
                                expectedStateKeys = listOf(PurchaseLedgerState.PENDING.storageKey),
                                newStateKey = PurchaseLedgerState.CANCELLED.storageKey,
                                updatedAtEpochMs = now,
                            ) == 1,
                        ) { "Pending purchase cancellation lost its guard" }
                    }
                }
            }
        }
    }

    // Idempotent per token. Records the purchase and grants it one entitlement per purchase
    // token; a second call for a granted token only rechecks the stored pair and returns
    // AlreadyGranted, so no second entitlement is inserted.
    override suspend fun grantPurchased(
        purchase: StorePurchase,
        quantity: Int,
    ): GrantResult {
        // Both input checks run before storage. The purchase must be PURCHASED for the single
        // product, and quantity must equal the catalog grant quantity, so no other amount can be
        // written.
        validatePurchaseInput(purchase, StorePurchaseState.PURCHASED)
        require(quantity == AnalysisProductCatalog.deepScan.grant.quantity) {
            "Purchase quantity must match the supported catalog grant"
        }
        return storage("purchase grant") {
            database.withTransaction {
                val timestamp = clock.instant().toEpochMilli()
                val existingPurchase = dao.getPurchase(purchase.purchaseToken)
                // Example: a token first seen through recordPending has a PENDING, NOT_GRANTED
                // row. It skips the AlreadyGranted branch, is moved to PURCHASED below and is then
                // granted. A token already GRANTED returns early with its stored entitlement id
                // once the pair passes validation.
                if (existingPurchase != null) {
                    validatePurchaseEntity(existingPurchase)
                    require(existingPurchase.productId == PRODUCT_ID)
                    if (existingPurchase.grantStatusKey == GrantStatus.GRANTED.storageKey) {
                        // A GRANTED purchase with no entitlement throws here, and storage turns
                        // the error into EntitlementStorageException.
                        val entitlement = dao.getEntitlementForPurchaseToken(purchase.purchaseToken)
                            ?: throw IllegalArgumentException("Granted purchase has no entitlement")
                        validatePurchaseEntitlementPair(existingPurchase, entitlement)
                        return@withTransaction GrantResult.AlreadyGranted(entitlement.entitlementId)
                    }
                }

                if (existingPurchase == null) {
                    dao.insertPurchase(purchase.toEntity(timestamp, PurchaseLedgerState.PURCHASED))
                } else if (existingPurchase.purchaseStateKey != PurchaseLedgerState.PURCHASED.storageKey) {
                    // The guard is the state read above, so a change made between that read and
                    // this update fails the check instead of being overwritten.
                    check(
                        dao.updatePurchaseState(
                            purchaseToken = existingPurchase.purchaseToken,
                            expectedStateKeys = listOf(existingPurchase.purchaseStateKey),
                            newStateKey = PurchaseLedgerState.PURCHASED.storageKey,
                            updatedAtEpochMs = timestamp,
                        ) == 1
                    ) { "Purchased-state transition lost its guard" }
                }

                // A NOT_GRANTED purchase must have no entitlement yet. Finding one means the two
                // tables disagree, and the check aborts before a second entitlement could be
                // inserted.
                check(dao.getEntitlementForPurchaseToken(purchase.purchaseToken) == null) {
                    "Ungrantable purchase already has an entitlement"
                }
                val entitlementId = idGenerator()
                // The id is checked before the insert, and validateEntitlementEntity checks it
                // again on every later pair validation.
                requireCanonicalUuid(entitlementId)
                // Starts FINALIZING with every purchased session available and none reserved. It
                // becomes AVAILABLE only in markConsumptionSucceeded.
                dao.insertEntitlement(
                    AnalysisEntitlementEntity(
                        entitlementId = entitlementId,
                        productId = PRODUCT_ID,
                        grantTypeKey = PURCHASE_GRANT_TYPE,
                        purchaseToken = purchase.purchaseToken,
                        availabilityStatusKey = EntitlementAvailability.FINALIZING.storageKey,
                        quantityGranted = quantity,
                        quantityRemaining = quantity,
                        quantityReserved = 0,
                        createdAtEpochMs = timestamp,
                        updatedAtEpochMs = timestamp,
                    )
                )
                // The grant flag flips only from NOT_GRANTED. Together with the insert above, this
                // keeps one entitlement per token; if the count is not 1, the entitlement insert
                // is rolled back with it.
                check(
                    dao.updateGrantStatus(
                        purchaseToken = purchase.purchaseToken,
                        expectedGrantStatusKey = GrantStatus.NOT_GRANTED.storageKey,
                        newGrantStatusKey = GrantStatus.GRANTED.storageKey,
                        updatedAtEpochMs = timestamp,
                    ) == 1
                ) { "Grant-state transition lost its guard" }
                // Re-reading both rows checks the stored result. A PURCHASED, GRANTED purchase
                // with consumption NOT_REQUESTED must pair with a FINALIZING entitlement, which is
                // what was inserted.
                val finalPurchase = requireNotNull(dao.getPurchase(purchase.purchaseToken))
                val finalEntitlement = requireNotNull(dao.getEntitlement(entitlementId))
                validatePurchaseEntitlementPair(finalPurchase, finalEntitlement)
                GrantResult.Inserted(entitlementId)
            }
        }
    }

    override suspend fun getFinalizingPurchaseTokens(): List<String> {
        return storage("finalizing purchase read") {
            database.withTransaction {
                val tokens = dao.getFinalizingPurchaseTokens()
                // Blank or repeated tokens are treated as corrupt storage: the require fails and
                // storage reports it as EntitlementStorageException instead of returning the list.
                require(tokens.all(String::isNotBlank))
                require(tokens.distinct().size == tokens.size)
                tokens
            }
        }
    }

    // Returns null once consumption is COMPLETE; otherwise it records one more attempt and returns
    // it. mayRecoverNotOwned is true only when the count was above 0 before this call. For
    // example, a stored count of 0 gives false on the first attempt, and 1 gives true on the
    // second.
    override suspend fun beginConsumption(purchaseToken: String): ConsumptionAttempt? {
        require(purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        return storage("consumption attempt") {
            database.withTransaction {
                // An unknown token, or a purchase with no entitlement such as one still PENDING,
                // throws here, and storage wraps the error as EntitlementStorageException.
                val purchase = requireNotNull(dao.getPurchase(purchaseToken)) { "Unknown purchase token" }
                val entitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken)) {
                    "Purchase has no entitlement"
                }
                validatePurchaseEntitlementPair(purchase, entitlement)
                if (purchase.consumptionStatusKey == ConsumptionStatus.COMPLETE.storageKey) {
                    require(entitlement.availabilityStatusKey == EntitlementAvailability.AVAILABLE.storageKey)
                    return@withTransaction null
                }
                val priorAttemptExisted = purchase.consumptionAttemptCount > 0
                // Guarded update: exactly one row must move into IN_PROGRESS; allowing
                // IN_PROGRESS lets an attempt already in progress start again.
                check(
                    dao.recordConsumptionAttempt(
                        purchaseToken = purchaseToken,
                        purchasedStateKey = PurchaseLedgerState.PURCHASED.storageKey,
                        expectedConsumptionStatusKeys = listOf(
                            ConsumptionStatus.NOT_REQUESTED.storageKey,
                            ConsumptionStatus.IN_PROGRESS.storageKey,
                            ConsumptionStatus.RETRYABLE.storageKey,
                        ),
                        inProgressStatusKey = ConsumptionStatus.IN_PROGRESS.storageKey,
                        attemptAtEpochMs = clock.instant().toEpochMilli(),
                    ) == 1
                ) { "Consumption attempt lost its guard" }
                // validatePurchaseEntity requires any status other than NOT_REQUESTED to have a
                // count above 0 and a non-null attempt time. This re-read therefore fails unless
                // the attempt was actually recorded.
                val updated = requireNotNull(dao.getPurchase(purchaseToken))
                validatePurchaseEntitlementPair(updated, entitlement)
                ConsumptionAttempt(
                    purchaseToken = purchaseToken,
                    attemptCount = updated.consumptionAttemptCount,
                    mayRecoverNotOwned = priorAttemptExisted,
                )
            }
        }
    }

    // Only an IN_PROGRESS consumption can complete, so beginConsumption must come first; after
    // markConsumptionRetryable, a new beginConsumption is needed before this call. A call on a
    // COMPLETE purchase returns without writing.
    override suspend fun markConsumptionSucceeded(purchaseToken: String) {
        require(purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        storage("consumption completion") {
            database.withTransaction {
                val purchase = requireNotNull(dao.getPurchase(purchaseToken)) { "Unknown purchase token" }
                val entitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken)) {
                    "Purchase has no entitlement"
                }
                validatePurchaseEntitlementPair(purchase, entitlement)
                if (purchase.consumptionStatusKey == ConsumptionStatus.COMPLETE.storageKey) {
                    require(entitlement.availabilityStatusKey == EntitlementAvailability.AVAILABLE.storageKey)
                    return@withTransaction
                }
                // NOT_REQUESTED or RETRYABLE fails this require, and storage reports the failure
                // as EntitlementStorageException.
                require(purchase.consumptionStatusKey == ConsumptionStatus.IN_PROGRESS.storageKey)
                // Purchase COMPLETE and entitlement AVAILABLE are written together with one
                // timestamp. If only one of them changed, every later pair validation for this
                // token would fail.
                val now = clock.instant().toEpochMilli()
                check(
                    dao.updateConsumptionStatus(
                        purchaseToken = purchaseToken,
                        expectedConsumptionStatusKeys = listOf(ConsumptionStatus.IN_PROGRESS.storageKey),
                        newConsumptionStatusKey = ConsumptionStatus.COMPLETE.storageKey,
                        updatedAtEpochMs = now,
                    ) == 1,
                ) { "Consumption completion lost its purchase guard" }
                // The entitlement guard expects FINALIZING. If the row does not match, the check
                // throws and the purchase update above is rolled back as well.
                check(
                    dao.updateEntitlementAvailabilityForPurchaseToken(
                        purchaseToken = purchaseToken,
                        expectedAvailabilityStatusKey = EntitlementAvailability.FINALIZING.storageKey,
                        newAvailabilityStatusKey = EntitlementAvailability.AVAILABLE.storageKey,
                        updatedAtEpochMs = now,
                    ) == 1,
                ) { "Consumption completion lost its entitlement guard" }
                // Re-read both rows and make sure the stored pair is still consistent.
                val finalPurchase = requireNotNull(dao.getPurchase(purchaseToken))
                val finalEntitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken))
                validatePurchaseEntitlementPair(finalPurchase, finalEntitlement)
            }
        }
    }

    // Moves consumption from IN_PROGRESS to RETRYABLE. A repeat call once RETRYABLE returns
    // without writing. The entitlement stays FINALIZING, which the pair rule requires for any
    // status other than COMPLETE.
    override suspend fun markConsumptionRetryable(purchaseToken: String) {
        require(purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        storage("consumption retry") {
            database.withTransaction {
                val purchase = requireNotNull(dao.getPurchase(purchaseToken)) { "Unknown purchase token" }
                val entitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken)) {
                    "Purchase has no entitlement"
                }
                validatePurchaseEntitlementPair(purchase, entitlement)
                if (purchase.consumptionStatusKey == ConsumptionStatus.RETRYABLE.storageKey) {
                    return@withTransaction
                }
                // A COMPLETE or NOT_REQUESTED purchase fails here, so a completed consumption can
                // never be turned back to retryable.
                require(purchase.consumptionStatusKey == ConsumptionStatus.IN_PROGRESS.storageKey)
                check(
                    dao.updateConsumptionStatus(
                        purchaseToken = purchaseToken,
                        expectedConsumptionStatusKeys = listOf(ConsumptionStatus.IN_PROGRESS.storageKey),
                        newConsumptionStatusKey = ConsumptionStatus.RETRYABLE.storageKey,
                        updatedAtEpochMs = clock.instant().toEpochMilli(),
                    ) == 1
                ) { "Consumption retry transition lost its guard" }
                // The re-read pairs RETRYABLE with a FINALIZING entitlement, which the pair rule
                // accepts.
                val finalPurchase = requireNotNull(dao.getPurchase(purchaseToken))
                val finalEntitlement = requireNotNull(dao.getEntitlementForPurchaseToken(purchaseToken))
                validatePurchaseEntitlementPair(finalPurchase, finalEntitlement)
            }
        }
    }


    // Wraps any failure in block once. Cancellation is rethrown so it is not turned into a storage
    // failure, and an EntitlementStorageException from a nested layer passes on unchanged.
    // Anything else, Errors included, is logged and wrapped. Because Throwable is caught, require
    // and check failures inside transactions also reach callers as EntitlementStorageException.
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

    // Shared by storage and the observeSummary flow. The cancellation case throws instead of
    // returning so it never becomes a storage failure. Only new wrappings are logged, so one
    // failure produces one log entry.
    private fun stableFailure(action: String, cause: Throwable): EntitlementStorageException {
        if (cause is CancellationException) throw cause
        if (cause is EntitlementStorageException) return cause
        Log.e(LOG_TAG, "Room entitlement $action failed", cause)
        return EntitlementStorageException(cause)
    }

    // Checks caller input only; both callers run it before opening storage, so its failures are
    // not wrapped.
    private fun validatePurchaseInput(
        purchase: StorePurchase,
        expectedState: StorePurchaseState,
    ) {
        require(purchase.purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        // The list must hold exactly the supported product once, so an empty list or a purchase
        // naming extra products is rejected.
        require(purchase.productIds == listOf(PRODUCT_ID)) {
            "Purchase must contain the supported product only"
        }
        require(purchase.purchaseTimeEpochMs >= 0L) { "Purchase time must not be negative" }
        require(purchase.state == expectedState) { "Purchase has the wrong state" }
    }

    // Validates one stored purchase row. Example: a PENDING row with NOT_GRANTED, NOT_REQUESTED,
    // count 0 and no attempt time passes. A PURCHASED, GRANTED row that is IN_PROGRESS with count
    // 0 fails the rule tying NOT_REQUESTED to a zero count.
    private fun validatePurchaseEntity(entity: BillingPurchaseEntity) {
        require(entity.purchaseToken.isNotBlank())
        require(entity.productId == PRODUCT_ID)
        require(entity.purchaseTimeEpochMs >= 0L)
        require(entity.createdAtEpochMs >= 0L)
        require(entity.updatedAtEpochMs >= entity.createdAtEpochMs)
        // Each stored key must match exactly one enum value; an unknown key throws.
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
        // The attempt count and the last attempt time are set together: neither before the first
        // attempt, both after it.
        require(
            (entity.consumptionAttemptCount == 0 && entity.lastConsumptionAttemptEpochMs == null) ||
                (entity.consumptionAttemptCount > 0 && entity.lastConsumptionAttemptEpochMs != null),
        )
        require(
            (consumptionStatus == ConsumptionStatus.NOT_REQUESTED) ==
                (entity.consumptionAttemptCount == 0),
        )
        entity.lastConsumptionAttemptEpochMs?.let { attemptedAt ->
            require(attemptedAt >= 0L && attemptedAt <= entity.updatedAtEpochMs)
        }
        // The rules below chain the states. Only a PURCHASED purchase may be granted, and only a
        // granted purchase may have a consumption status other than NOT_REQUESTED.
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

    // Checks one entitlement row against the purchase token it is paired with. The availability
    // key is only checked to be known; the pair validator decides which value it must have.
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
        // Quantities nest: reserved is at most remaining, and remaining is at most granted. For
        // example, granted 1, remaining 1 and reserved 0 passes, while reserved 2 with remaining 1
        // fails.
        require(entity.quantityRemaining in 0..entity.quantityGranted)
        require(entity.quantityReserved in 0..entity.quantityRemaining)
        require(entity.createdAtEpochMs >= 0L)
        require(entity.updatedAtEpochMs >= entity.createdAtEpochMs)
    }

    // Consistency rule applied after reads and writes of a granted purchase. Both rows must be
    // valid on their own, and the purchase must be PURCHASED and GRANTED. The entitlement must be
    // AVAILABLE exactly when consumption is COMPLETE, and FINALIZING for NOT_REQUESTED,
    // IN_PROGRESS or RETRYABLE.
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

    // New rows start NOT_GRANTED and NOT_REQUESTED, with no attempts and equal created and updated
    // times, so they pass validatePurchaseEntity. The product id comes from the catalog, which
    // validatePurchaseInput has already matched against the purchase.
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

    // Arguments are passed by position, so this order must be kept in step with
    // EntitlementSummary's parameter order.
    private fun EntitlementSummaryRow.toDomain(): EntitlementSummary {
        return EntitlementSummary(
            available,
            reserved,
            finalizing,
            pending,
        )
    }

    // singleOrNull yields null both when no value matches and when two values share the key, so
    // either case throws here.
    private inline fun <reified T : Enum<T>> enumForKey(
        key: String,
        storageKey: (T) -> String,
    ): T {
        return enumValues<T>().singleOrNull { value -> storageKey(value) == key }
            ?: throw IllegalArgumentException("Unknown entitlement storage key")
    }

    // Used by the summary reads. Writing methods check the product through validatePurchaseInput
    // or the entity validators instead.
    private fun requireSupportedProduct(productId: String) {
        require(productId == PRODUCT_ID) {
            "Only the supported Deep Scan product is accepted"
        }
    }

    // PRODUCT_ID is read from the catalog, so every check and every new row here follows the
    // product the catalog names. PURCHASE_GRANT_TYPE is the only grant type this repository writes
    // or accepts.
    private companion object {
        const val LOG_TAG = "MeldeliaStorage"
        const val PURCHASE_GRANT_TYPE = "purchase"
        val PRODUCT_ID = AnalysisProductCatalog.deepScan.productId
    }
}
