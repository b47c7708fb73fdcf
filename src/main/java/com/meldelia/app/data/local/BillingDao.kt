/*
 * Room access for purchases and the analysis entitlements they grant. A purchase row carries three
 * separate status columns (local state, consumption and grant), each moved on by its own guarded
 * UPDATE. Entitlements follow available → reserved → spent, with reserved able to fall back to
 * available. Every guarded update returns the number of rows changed. A 0 means the row was
 * missing or was no longer in the expected state, so two racing callers cannot both apply the same
 * transition.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.meldelia.app.data.local.entity.AnalysisEntitlementEntity
import com.meldelia.app.data.local.entity.BillingPurchaseEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface BillingDao {
    /**
     * ABORT makes a second insert with a key that already exists throw a constraint exception,
     * instead of overwriting the stored purchase.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPurchase(purchase: BillingPurchaseEntity)

    @Query("SELECT * FROM billing_purchases WHERE purchase_token = :purchaseToken")
    suspend fun getPurchase(purchaseToken: String): BillingPurchaseEntity?

    @Query("SELECT * FROM billing_purchases WHERE local_state_key = :stateKey ORDER BY updated_at_epoch_ms ASC, purchase_token ASC")
    suspend fun getPurchasesByState(stateKey: String): List<BillingPurchaseEntity>

    /**
     * acknowledged_sequence orders purchases that were acknowledged in the same millisecond, so
     * the token order stays stable.
     */
    @Query("SELECT purchase_token FROM billing_purchases WHERE local_state_key IN ('syncing', 'synced') ORDER BY acknowledged_at_epoch_ms ASC, acknowledged_sequence ASC")
    suspend fun getFinalizingPurchaseTokens(): List<String>

    @Query(
        """
        UPDATE billing_purchases
        SET local_state_key = :newStateKey, updated_at_epoch_ms = :updatedAtEpochMs
        WHERE purchase_token = :purchaseToken AND local_state_key IN (:expectedStateKeys)
        """,
    )
    /**
     * Returns 1 when the purchase was in one of expectedStateKeys and now holds newStateKey. It
     * returns 0 when the token is unknown or the purchase was in any other state.
     */
    suspend fun updatePurchaseState(
        purchaseToken: String,
        expectedStateKeys: List<String>,
        newStateKey: String,
        updatedAtEpochMs: Long,
    ): Int

    @Query(
        """
        UPDATE billing_purchases
        SET consumption_status_key = :newConsumptionStatusKey, updated_at_epoch_ms = :updatedAtEpochMs
        WHERE purchase_token = :purchaseToken AND consumption_status_key IN (:expectedConsumptionStatusKeys)
        """,
    )
    suspend fun updateConsumptionStatus(
        purchaseToken: String,
        expectedConsumptionStatusKeys: List<String>,
        newConsumptionStatusKey: String,
        updatedAtEpochMs: Long,
    ): Int

    /**
     * Grant status checks a single expected value, not a list, so each grant transition must state
     * the exact state it starts from.
     */
    @Query(
        """
        UPDATE billing_purchases
        SET grant_status_key = :newGrantStatusKey, updated_at_epoch_ms = :updatedAtEpochMs
        WHERE purchase_token = :purchaseToken AND grant_status_key = :expectedGrantStatusKey
        """,
    )
    suspend fun updateGrantStatus(
        purchaseToken: String,
        expectedGrantStatusKey: String,
        newGrantStatusKey: String,
        updatedAtEpochMs: Long,
    ): Int

    /**
     * Counts an attempt only while the purchase is in purchasedStateKey and its consumption status
     * is in the expected list. The count rises by one on each success, for example from 2 to 3,
     * and both timestamps get the same attempt time.
     */
    @Query(
        """
        UPDATE billing_purchases
        SET consumption_status_key = :inProgressStatusKey,
            consumption_attempt_count = consumption_attempt_count + 1,
            last_consumption_attempt_at_epoch_ms = :attemptAtEpochMs,
            updated_at_epoch_ms = :attemptAtEpochMs
        WHERE purchase_token = :purchaseToken
          AND local_state_key = :purchasedStateKey
          AND consumption_status_key IN (:expectedConsumptionStatusKeys)
        """,
    )
    suspend fun recordConsumptionAttempt(
        purchaseToken: String,
        purchasedStateKey: String,
        expectedConsumptionStatusKeys: List<String>,
        inProgressStatusKey: String,
        attemptAtEpochMs: Long,
    ): Int

    /**
     * ABORT: an entitlement_id that already exists throws, so one id can never grant twice.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertEntitlement(entitlement: AnalysisEntitlementEntity)

    @Query("SELECT * FROM analysis_entitlements WHERE entitlement_id = :entitlementId")
    suspend fun getEntitlement(entitlementId: String): AnalysisEntitlementEntity?

    @Query("SELECT * FROM analysis_entitlements WHERE purchase_token = :purchaseToken LIMIT 1")
    suspend fun getEntitlementForPurchaseToken(purchaseToken: String): AnalysisEntitlementEntity?

    @Query("SELECT COUNT(*) FROM analysis_entitlements WHERE purchase_token = :purchaseToken")
    suspend fun countEntitlementsForToken(purchaseToken: String): Int

    /**
     * An aggregate with no GROUP BY always returns exactly one row. When no entitlement matches,
     * SQLite gives NULL for each SUM, not 0, and EntitlementSummaryRow receives that.
     */
    @Query(
        """
        SELECT
            SUM(CASE WHEN availability_status_key = 'available' THEN 1 ELSE 0 END) AS availableCount,
            SUM(CASE WHEN availability_status_key = 'reserved' THEN 1 ELSE 0 END) AS reservedCount
        FROM analysis_entitlements
        WHERE product_id = :productId AND availability_status_key IN ('available', 'reserved')
        """,
    )
    fun observeEntitlementSummary(productId: String): Flow<EntitlementSummaryRow>

    @Query(
        """
        SELECT
            SUM(CASE WHEN availability_status_key = 'available' THEN 1 ELSE 0 END) AS availableCount,
            SUM(CASE WHEN availability_status_key = 'reserved' THEN 1 ELSE 0 END) AS reservedCount
        FROM analysis_entitlements
        WHERE product_id = :productId AND availability_status_key IN ('available', 'reserved')
        """,
    )
    suspend fun getEntitlementSummary(productId: String): EntitlementSummaryRow

    /**
     * Oldest first, with entitlement_id breaking ties. The usual order is to pick a candidate here
     * and then claim it with reserveOne.
     */
    @Query(
        """
        SELECT * FROM analysis_entitlements
        WHERE product_id = :productId
          AND availability_status_key = 'available'
        ORDER BY available_at_epoch_ms ASC, entitlement_id ASC
        LIMIT 1
        """,
    )
    suspend fun getOldestAvailableEntitlement(productId: String): AnalysisEntitlementEntity?

    @Query(
        """
        UPDATE analysis_entitlements
        SET availability_status_key = 'reserved', updated_at_epoch_ms = :updatedAtEpochMs
        WHERE entitlement_id = :entitlementId AND availability_status_key = 'available'
        """,
    )
    /**
     * Claims the entitlement only if it is still available. If two callers picked the same row,
     * one gets 1 and the other gets 0 and must look again.
     */
    suspend fun reserveOne(entitlementId: String, updatedAtEpochMs: Long): Int

    @Query(
        """
        UPDATE analysis_entitlements
        SET availability_status_key = 'available', updated_at_epoch_ms = :updatedAtEpochMs
        WHERE entitlement_id = :entitlementId AND availability_status_key = 'reserved'
        """,
    )
    /**
     * Returns a reserved entitlement to the pool. It returns 0 if the entitlement was already
     * spent or released.
     */
    suspend fun releaseReservedOne(entitlementId: String, updatedAtEpochMs: Long): Int

    @Query(
        """
        UPDATE analysis_entitlements
        SET availability_status_key = 'spent', spent_at_epoch_ms = :updatedAtEpochMs, updated_at_epoch_ms = :updatedAtEpochMs
        WHERE entitlement_id = :entitlementId AND availability_status_key = 'reserved'
        """,
    )
    /**
     * Only a reserved entitlement can be spent. spent_at and updated_at both get the same time.
     */
    suspend fun spendReservedOne(entitlementId: String, updatedAtEpochMs: Long): Int

    /**
     * Can change several rows at once: every entitlement of the token that is in the expected
     * state moves, and the return value counts them.
     */
    @Query(
        """
        UPDATE analysis_entitlements
        SET availability_status_key = :newAvailabilityStatusKey, updated_at_epoch_ms = :updatedAtEpochMs
        WHERE purchase_token = :purchaseToken AND availability_status_key = :expectedAvailabilityStatusKey
        """,
    )
    suspend fun updateEntitlementAvailabilityForPurchaseToken(
        purchaseToken: String,
        expectedAvailabilityStatusKey: String,
        newAvailabilityStatusKey: String,
        updatedAtEpochMs: Long,
    ): Int
}
