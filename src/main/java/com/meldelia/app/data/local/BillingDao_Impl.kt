/*
 * Stores and reads in-app purchase records and analysis entitlements in two SQLite tables,
 * billing_purchases and analysis_entitlements, through Room. Inserts go through two insert
 * adapters built once in init; every query and update prepares its own statement on the connection
 * that performSuspending or createFlow hands in, and closes it in a finally block. Writes run in a
 * transaction, reads run read-only without one. Most updates are guarded: they change a row only
 * while its current status matches an expected key, and they return the changed-row count so
 * callers can tell whether the guard held. Entitlement units move from free to reserved to spent,
 * or back to free, through reserveOne, spendReservedOne and releaseReservedOne.
 */
package com.meldelia.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.meldelia.app.data.local.entity.AnalysisEntitlementEntity
import com.meldelia.app.data.local.entity.BillingPurchaseEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements BillingDao on one RoomDatabase; the class holds no state of its own beyond the
 * database and the two insert adapters, so all shared state lives in the tables.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class BillingDao_Impl(
  __db: RoomDatabase,
) : BillingDao {
  /**
   * Database that every method runs against; performSuspending and createFlow take a connection
   * from it for each call.
   */
  private val __db: RoomDatabase

  /**
   * Reusable insert for purchase rows. INSERT OR ABORT makes SQLite reject a row that breaks any
   * table constraint, such as a duplicate key, and the insert then throws instead of replacing the
   * existing row.
   */
  private val __insertAdapterOfBillingPurchaseEntity: EntityInsertAdapter<BillingPurchaseEntity>

  /**
   * Reusable insert for entitlement rows, with the same abort-on-conflict behaviour as the
   * purchase adapter.
   */
  private val __insertAdapterOfAnalysisEntitlementEntity:
      EntityInsertAdapter<AnalysisEntitlementEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBillingPurchaseEntity = object : EntityInsertAdapter<BillingPurchaseEntity>() {
      // Column order in this statement fixes the placeholder numbers used in bind below; adding or
      // moving a column means renumbering every bindX call to match.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `billing_purchases` (`purchase_token`,`product_id`,`purchase_time_epoch_ms`,`order_id`,`purchase_state_key`,`grant_status_key`,`consumption_status_key`,`consumption_attempt_count`,`last_consumption_attempt_epoch_ms`,`created_at_epoch_ms`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list above. Non-null fields bind directly;
      // the two nullable fields, order_id and last_consumption_attempt_epoch_ms, bind SQL NULL
      // when absent.
      protected override fun bind(statement: SQLiteStatement, entity: BillingPurchaseEntity) {
        statement.bindText(1, entity.purchaseToken)
        statement.bindText(2, entity.productId)
        statement.bindLong(3, entity.purchaseTimeEpochMs)
        val _tmpOrderId: String? = entity.orderId
        if (_tmpOrderId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpOrderId)
        }
        statement.bindText(5, entity.purchaseStateKey)
        statement.bindText(6, entity.grantStatusKey)
        statement.bindText(7, entity.consumptionStatusKey)
        // SQLite stores integers as 64-bit values, so the Int count is widened to Long for
        // binding.
        statement.bindLong(8, entity.consumptionAttemptCount.toLong())
        val _tmpLastConsumptionAttemptEpochMs: Long? = entity.lastConsumptionAttemptEpochMs
        if (_tmpLastConsumptionAttemptEpochMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastConsumptionAttemptEpochMs)
        }
        statement.bindLong(10, entity.createdAtEpochMs)
        statement.bindLong(11, entity.updatedAtEpochMs)
      }
    }
    this.__insertAdapterOfAnalysisEntitlementEntity = object : EntityInsertAdapter<AnalysisEntitlementEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `analysis_entitlements` (`entitlement_id`,`product_id`,`grant_type_key`,`purchase_token`,`availability_status_key`,`quantity_granted`,`quantity_remaining`,`quantity_reserved`,`created_at_epoch_ms`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Same pattern as the purchase bind: ten placeholders in column order, with only
      // purchase_token nullable.
      protected override fun bind(statement: SQLiteStatement, entity: AnalysisEntitlementEntity) {
        statement.bindText(1, entity.entitlementId)
        statement.bindText(2, entity.productId)
        statement.bindText(3, entity.grantTypeKey)
        // A null token is stored as SQL NULL, and NULL never equals a bound value, so such an
        // entitlement is not found by getEntitlementForPurchaseToken, countEntitlementsForToken,
        // the finalizing join or the EXISTS check in recordConsumptionAttempt.
        val _tmpPurchaseToken: String? = entity.purchaseToken
        if (_tmpPurchaseToken == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPurchaseToken)
        }
        statement.bindText(5, entity.availabilityStatusKey)
        // The three quantities are Ints widened to Long; reserveOne, spendReservedOne and
        // releaseReservedOne later change quantity_reserved and quantity_remaining in SQL.
        statement.bindLong(6, entity.quantityGranted.toLong())
        statement.bindLong(7, entity.quantityRemaining.toLong())
        statement.bindLong(8, entity.quantityReserved.toLong())
        statement.bindLong(9, entity.createdAtEpochMs)
        statement.bindLong(10, entity.updatedAtEpochMs)
      }
    }
  }

  /**
   * The arguments false and true mean a writable connection inside a transaction; the whole insert
   * commits or rolls back together, and a constraint failure surfaces as an exception from this
   * suspend call.
   */
  public override suspend fun insertPurchase(purchase: BillingPurchaseEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBillingPurchaseEntity.insert(_connection, purchase)
  }

  public override suspend fun insertEntitlement(entitlement: AnalysisEntitlementEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnalysisEntitlementEntity.insert(_connection, entitlement)
  }

  /**
   * Looks up one purchase by token. It returns null when no row matches, and maps only the first
   * row if more than one is returned.
   */
  public override suspend fun getPurchase(purchaseToken: String): BillingPurchaseEntity? {
    val _sql: String = "SELECT * FROM billing_purchases WHERE purchase_token = ?"
    // The arguments true and false mean a read-only connection with no explicit transaction, which
    // is enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, purchaseToken)
        // Columns are looked up by name because SELECT * returns them in table order, not entity
        // order; getColumnIndexOrThrow fails fast if the table lacks a column the entity needs.
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchase_token")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfPurchaseTimeEpochMs: Int = getColumnIndexOrThrow(_stmt, "purchase_time_epoch_ms")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfPurchaseStateKey: Int = getColumnIndexOrThrow(_stmt, "purchase_state_key")
        val _columnIndexOfGrantStatusKey: Int = getColumnIndexOrThrow(_stmt, "grant_status_key")
        val _columnIndexOfConsumptionStatusKey: Int = getColumnIndexOrThrow(_stmt, "consumption_status_key")
        val _columnIndexOfConsumptionAttemptCount: Int = getColumnIndexOrThrow(_stmt, "consumption_attempt_count")
        val _columnIndexOfLastConsumptionAttemptEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_consumption_attempt_epoch_ms")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: BillingPurchaseEntity?
        if (_stmt.step()) {
          val _tmpPurchaseToken: String
          _tmpPurchaseToken = _stmt.getText(_columnIndexOfPurchaseToken)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpPurchaseTimeEpochMs: Long
          _tmpPurchaseTimeEpochMs = _stmt.getLong(_columnIndexOfPurchaseTimeEpochMs)
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpPurchaseStateKey: String
          _tmpPurchaseStateKey = _stmt.getText(_columnIndexOfPurchaseStateKey)
          val _tmpGrantStatusKey: String
          _tmpGrantStatusKey = _stmt.getText(_columnIndexOfGrantStatusKey)
          val _tmpConsumptionStatusKey: String
          _tmpConsumptionStatusKey = _stmt.getText(_columnIndexOfConsumptionStatusKey)
          val _tmpConsumptionAttemptCount: Int
          // The count is read as a 64-bit integer and narrowed to the entity's Int with toInt.
          _tmpConsumptionAttemptCount = _stmt.getLong(_columnIndexOfConsumptionAttemptCount).toInt()
          val _tmpLastConsumptionAttemptEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLastConsumptionAttemptEpochMs)) {
            _tmpLastConsumptionAttemptEpochMs = null
          } else {
            _tmpLastConsumptionAttemptEpochMs = _stmt.getLong(_columnIndexOfLastConsumptionAttemptEpochMs)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = BillingPurchaseEntity(_tmpPurchaseToken,_tmpProductId,_tmpPurchaseTimeEpochMs,_tmpOrderId,_tmpPurchaseStateKey,_tmpGrantStatusKey,_tmpConsumptionStatusKey,_tmpConsumptionAttemptCount,_tmpLastConsumptionAttemptEpochMs,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every purchase whose purchase_state_key equals stateKey, or an empty list when none
   * match. There is no ORDER BY, so callers must not rely on row order.
   */
  public override suspend fun getPurchasesByState(stateKey: String): List<BillingPurchaseEntity> {
    val _sql: String = "SELECT * FROM billing_purchases WHERE purchase_state_key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stateKey)
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchase_token")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfPurchaseTimeEpochMs: Int = getColumnIndexOrThrow(_stmt, "purchase_time_epoch_ms")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfPurchaseStateKey: Int = getColumnIndexOrThrow(_stmt, "purchase_state_key")
        val _columnIndexOfGrantStatusKey: Int = getColumnIndexOrThrow(_stmt, "grant_status_key")
        val _columnIndexOfConsumptionStatusKey: Int = getColumnIndexOrThrow(_stmt, "consumption_status_key")
        val _columnIndexOfConsumptionAttemptCount: Int = getColumnIndexOrThrow(_stmt, "consumption_attempt_count")
        val _columnIndexOfLastConsumptionAttemptEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_consumption_attempt_epoch_ms")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MutableList<BillingPurchaseEntity> = mutableListOf()
        // Each step() moves to the next row; the loop maps rows until the result set is exhausted.
        while (_stmt.step()) {
          val _item: BillingPurchaseEntity
          val _tmpPurchaseToken: String
          _tmpPurchaseToken = _stmt.getText(_columnIndexOfPurchaseToken)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpPurchaseTimeEpochMs: Long
          _tmpPurchaseTimeEpochMs = _stmt.getLong(_columnIndexOfPurchaseTimeEpochMs)
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpPurchaseStateKey: String
          _tmpPurchaseStateKey = _stmt.getText(_columnIndexOfPurchaseStateKey)
          val _tmpGrantStatusKey: String
          _tmpGrantStatusKey = _stmt.getText(_columnIndexOfGrantStatusKey)
          val _tmpConsumptionStatusKey: String
          _tmpConsumptionStatusKey = _stmt.getText(_columnIndexOfConsumptionStatusKey)
          val _tmpConsumptionAttemptCount: Int
          _tmpConsumptionAttemptCount = _stmt.getLong(_columnIndexOfConsumptionAttemptCount).toInt()
          val _tmpLastConsumptionAttemptEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLastConsumptionAttemptEpochMs)) {
            _tmpLastConsumptionAttemptEpochMs = null
          } else {
            _tmpLastConsumptionAttemptEpochMs = _stmt.getLong(_columnIndexOfLastConsumptionAttemptEpochMs)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item = BillingPurchaseEntity(_tmpPurchaseToken,_tmpProductId,_tmpPurchaseTimeEpochMs,_tmpOrderId,_tmpPurchaseStateKey,_tmpGrantStatusKey,_tmpConsumptionStatusKey,_tmpConsumptionAttemptCount,_tmpLastConsumptionAttemptEpochMs,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds an entitlement by its id, returning null when no row matches.
   */
  public override suspend fun getEntitlement(entitlementId: String): AnalysisEntitlementEntity? {
    val _sql: String = "SELECT * FROM analysis_entitlements WHERE entitlement_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, entitlementId)
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfGrantTypeKey: Int = getColumnIndexOrThrow(_stmt, "grant_type_key")
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchase_token")
        val _columnIndexOfAvailabilityStatusKey: Int = getColumnIndexOrThrow(_stmt, "availability_status_key")
        val _columnIndexOfQuantityGranted: Int = getColumnIndexOrThrow(_stmt, "quantity_granted")
        val _columnIndexOfQuantityRemaining: Int = getColumnIndexOrThrow(_stmt, "quantity_remaining")
        val _columnIndexOfQuantityReserved: Int = getColumnIndexOrThrow(_stmt, "quantity_reserved")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: AnalysisEntitlementEntity?
        if (_stmt.step()) {
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpGrantTypeKey: String
          _tmpGrantTypeKey = _stmt.getText(_columnIndexOfGrantTypeKey)
          val _tmpPurchaseToken: String?
          if (_stmt.isNull(_columnIndexOfPurchaseToken)) {
            _tmpPurchaseToken = null
          } else {
            _tmpPurchaseToken = _stmt.getText(_columnIndexOfPurchaseToken)
          }
          val _tmpAvailabilityStatusKey: String
          _tmpAvailabilityStatusKey = _stmt.getText(_columnIndexOfAvailabilityStatusKey)
          val _tmpQuantityGranted: Int
          _tmpQuantityGranted = _stmt.getLong(_columnIndexOfQuantityGranted).toInt()
          val _tmpQuantityRemaining: Int
          _tmpQuantityRemaining = _stmt.getLong(_columnIndexOfQuantityRemaining).toInt()
          val _tmpQuantityReserved: Int
          _tmpQuantityReserved = _stmt.getLong(_columnIndexOfQuantityReserved).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = AnalysisEntitlementEntity(_tmpEntitlementId,_tmpProductId,_tmpGrantTypeKey,_tmpPurchaseToken,_tmpAvailabilityStatusKey,_tmpQuantityGranted,_tmpQuantityRemaining,_tmpQuantityReserved,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the entitlement tied to a purchase token. With no ORDER BY and a single step(), if
   * several entitlements share the token this returns whichever row SQLite yields first;
   * countEntitlementsForToken lets a caller check how many exist.
   */
  public override suspend fun getEntitlementForPurchaseToken(purchaseToken: String): AnalysisEntitlementEntity? {
    val _sql: String = "SELECT * FROM analysis_entitlements WHERE purchase_token = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, purchaseToken)
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfGrantTypeKey: Int = getColumnIndexOrThrow(_stmt, "grant_type_key")
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchase_token")
        val _columnIndexOfAvailabilityStatusKey: Int = getColumnIndexOrThrow(_stmt, "availability_status_key")
        val _columnIndexOfQuantityGranted: Int = getColumnIndexOrThrow(_stmt, "quantity_granted")
        val _columnIndexOfQuantityRemaining: Int = getColumnIndexOrThrow(_stmt, "quantity_remaining")
        val _columnIndexOfQuantityReserved: Int = getColumnIndexOrThrow(_stmt, "quantity_reserved")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: AnalysisEntitlementEntity?
        if (_stmt.step()) {
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpGrantTypeKey: String
          _tmpGrantTypeKey = _stmt.getText(_columnIndexOfGrantTypeKey)
          val _tmpPurchaseToken: String?
          if (_stmt.isNull(_columnIndexOfPurchaseToken)) {
            _tmpPurchaseToken = null
          } else {
            _tmpPurchaseToken = _stmt.getText(_columnIndexOfPurchaseToken)
          }
          val _tmpAvailabilityStatusKey: String
          _tmpAvailabilityStatusKey = _stmt.getText(_columnIndexOfAvailabilityStatusKey)
          val _tmpQuantityGranted: Int
          _tmpQuantityGranted = _stmt.getLong(_columnIndexOfQuantityGranted).toInt()
          val _tmpQuantityRemaining: Int
          _tmpQuantityRemaining = _stmt.getLong(_columnIndexOfQuantityRemaining).toInt()
          val _tmpQuantityReserved: Int
          _tmpQuantityReserved = _stmt.getLong(_columnIndexOfQuantityReserved).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = AnalysisEntitlementEntity(_tmpEntitlementId,_tmpProductId,_tmpGrantTypeKey,_tmpPurchaseToken,_tmpAvailabilityStatusKey,_tmpQuantityGranted,_tmpQuantityRemaining,_tmpQuantityReserved,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts entitlements for a token; a result of 0 means none have been created for that purchase
   * yet.
   */
  public override suspend fun countEntitlementsForToken(purchaseToken: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM analysis_entitlements WHERE purchase_token = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, purchaseToken)
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row, so the else branch is a
        // fallback that still maps to 0.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the entitlement to draw from next: only available rows with at least one free unit, free
   * meaning quantity_remaining minus quantity_reserved, oldest first and ties broken by id.
   * Example: A created at 100 with remaining 2 and reserved 2 has 0 free and is skipped; B created
   * at 200 with remaining 1 and reserved 0 is returned.
   */
  public override suspend fun getOldestAvailableEntitlement(productId: String): AnalysisEntitlementEntity? {
    val _sql: String = """
        SELECT * FROM analysis_entitlements
        WHERE product_id = ?
          AND availability_status_key = 'available'
          AND quantity_remaining - quantity_reserved > 0
        ORDER BY created_at_epoch_ms ASC, entitlement_id ASC
        LIMIT 1
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, productId)
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfGrantTypeKey: Int = getColumnIndexOrThrow(_stmt, "grant_type_key")
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchase_token")
        val _columnIndexOfAvailabilityStatusKey: Int = getColumnIndexOrThrow(_stmt, "availability_status_key")
        val _columnIndexOfQuantityGranted: Int = getColumnIndexOrThrow(_stmt, "quantity_granted")
        val _columnIndexOfQuantityRemaining: Int = getColumnIndexOrThrow(_stmt, "quantity_remaining")
        val _columnIndexOfQuantityReserved: Int = getColumnIndexOrThrow(_stmt, "quantity_reserved")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: AnalysisEntitlementEntity?
        if (_stmt.step()) {
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpGrantTypeKey: String
          _tmpGrantTypeKey = _stmt.getText(_columnIndexOfGrantTypeKey)
          val _tmpPurchaseToken: String?
          if (_stmt.isNull(_columnIndexOfPurchaseToken)) {
            _tmpPurchaseToken = null
          } else {
            _tmpPurchaseToken = _stmt.getText(_columnIndexOfPurchaseToken)
          }
          val _tmpAvailabilityStatusKey: String
          _tmpAvailabilityStatusKey = _stmt.getText(_columnIndexOfAvailabilityStatusKey)
          val _tmpQuantityGranted: Int
          _tmpQuantityGranted = _stmt.getLong(_columnIndexOfQuantityGranted).toInt()
          val _tmpQuantityRemaining: Int
          _tmpQuantityRemaining = _stmt.getLong(_columnIndexOfQuantityRemaining).toInt()
          val _tmpQuantityReserved: Int
          _tmpQuantityReserved = _stmt.getLong(_columnIndexOfQuantityReserved).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = AnalysisEntitlementEntity(_tmpEntitlementId,_tmpProductId,_tmpGrantTypeKey,_tmpPurchaseToken,_tmpAvailabilityStatusKey,_tmpQuantityGranted,_tmpQuantityRemaining,_tmpQuantityReserved,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists tokens of purchases that still need consumption: their entitlement is 'finalizing' and
   * consumption_status_key is not 'complete'. The join gives one row per matching entitlement, so
   * a token with two finalizing entitlements appears twice. Rows come oldest purchase first, with
   * ties ordered by token.
   */
  public override suspend fun getFinalizingPurchaseTokens(): List<String> {
    val _sql: String = """
        SELECT billing_purchases.purchase_token
        FROM billing_purchases
        INNER JOIN analysis_entitlements
          ON analysis_entitlements.purchase_token = billing_purchases.purchase_token
        WHERE analysis_entitlements.availability_status_key = 'finalizing'
          AND billing_purchases.consumption_status_key != 'complete'
        ORDER BY billing_purchases.created_at_epoch_ms ASC,
                 billing_purchases.purchase_token ASC
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so index 0 is the token; no name lookup is needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live summary of one product's entitlements. createFlow reruns the query and emits a new row
   * whenever either listed table changes, so writes through this DAO's update and insert methods
   * update observers.
   */
  public override fun observeEntitlementSummary(productId: String): Flow<EntitlementSummaryRow> {
    // Example: entitlement E1 is available with remaining 3 and reserved 1, E2 is finalizing with
    // remaining 2 and reserved 0, and one purchase of the product is pending; the row is available
    // 2, reserved 1, finalizing 2, pending 1. Reserved sums over all statuses, while available and
    // finalizing subtract reserved units only within their own status.
    val _sql: String = """
        SELECT
            COALESCE(SUM(CASE
                WHEN availability_status_key = 'available'
                THEN quantity_remaining - quantity_reserved ELSE 0 END), 0) AS available,
            COALESCE(SUM(quantity_reserved), 0) AS reserved,
            COALESCE(SUM(CASE
                WHEN availability_status_key = 'finalizing'
                THEN quantity_remaining - quantity_reserved ELSE 0 END), 0) AS finalizing,
            (SELECT COUNT(*) FROM billing_purchases
                WHERE product_id = ? AND purchase_state_key = 'pending') AS pending
        FROM analysis_entitlements
        WHERE product_id = ?
        """
    // The table names given here are the ones watched for invalidation; a table read by the query
    // but missing from this array would not trigger a re-emit. The false argument keeps the query
    // outside a transaction.
    return createFlow(__db, false, arrayOf("billing_purchases", "analysis_entitlements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same productId fills both placeholders. Placeholder 1 is the one in the pending
        // subquery, because it comes first in the SQL text, and placeholder 2 is the outer WHERE.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, productId)
        _argIndex = 2
        _stmt.bindText(_argIndex, productId)
        // Result columns are the four aliases in SELECT order, so fixed indices 0 to 3 are used
        // instead of a lookup by name.
        val _columnIndexOfAvailable: Int = 0
        val _columnIndexOfReserved: Int = 1
        val _columnIndexOfFinalizing: Int = 2
        val _columnIndexOfPending: Int = 3
        val _result: EntitlementSummaryRow
        // An aggregate query without GROUP BY returns one row even when no entitlements match.
        // COALESCE then turns the NULL sums into 0, so a product with no rows yields 0, 0, 0 and
        // its pending count rather than reaching the error branch.
        if (_stmt.step()) {
          val _tmpAvailable: Int
          _tmpAvailable = _stmt.getLong(_columnIndexOfAvailable).toInt()
          val _tmpReserved: Int
          _tmpReserved = _stmt.getLong(_columnIndexOfReserved).toInt()
          val _tmpFinalizing: Int
          _tmpFinalizing = _stmt.getLong(_columnIndexOfFinalizing).toInt()
          val _tmpPending: Int
          _tmpPending = _stmt.getLong(_columnIndexOfPending).toInt()
          _result = EntitlementSummaryRow(_tmpAvailable,_tmpReserved,_tmpFinalizing,_tmpPending)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.meldelia.app.`data`.local.EntitlementSummaryRow'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeEntitlementSummary with identical SQL and mapping, run once on a
   * read-only connection instead of as a Flow.
   */
  public override suspend fun getEntitlementSummary(productId: String): EntitlementSummaryRow {
    val _sql: String = """
        SELECT
            COALESCE(SUM(CASE
                WHEN availability_status_key = 'available'
                THEN quantity_remaining - quantity_reserved ELSE 0 END), 0) AS available,
            COALESCE(SUM(quantity_reserved), 0) AS reserved,
            COALESCE(SUM(CASE
                WHEN availability_status_key = 'finalizing'
                THEN quantity_remaining - quantity_reserved ELSE 0 END), 0) AS finalizing,
            (SELECT COUNT(*) FROM billing_purchases
                WHERE product_id = ? AND purchase_state_key = 'pending') AS pending
        FROM analysis_entitlements
        WHERE product_id = ?
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, productId)
        _argIndex = 2
        _stmt.bindText(_argIndex, productId)
        val _columnIndexOfAvailable: Int = 0
        val _columnIndexOfReserved: Int = 1
        val _columnIndexOfFinalizing: Int = 2
        val _columnIndexOfPending: Int = 3
        val _result: EntitlementSummaryRow
        if (_stmt.step()) {
          val _tmpAvailable: Int
          _tmpAvailable = _stmt.getLong(_columnIndexOfAvailable).toInt()
          val _tmpReserved: Int
          _tmpReserved = _stmt.getLong(_columnIndexOfReserved).toInt()
          val _tmpFinalizing: Int
          _tmpFinalizing = _stmt.getLong(_columnIndexOfFinalizing).toInt()
          val _tmpPending: Int
          _tmpPending = _stmt.getLong(_columnIndexOfPending).toInt()
          _result = EntitlementSummaryRow(_tmpAvailable,_tmpReserved,_tmpFinalizing,_tmpPending)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.meldelia.app.`data`.local.EntitlementSummaryRow'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set on purchase state: the row changes only if its current state is one of
   * expectedStateKeys. The return is the changed-row count: 1 on success, or 0 when the token is
   * unknown or the state already moved. Example: expected pending and purchased with a current
   * value of pending gives 1; a current value of another key gives 0.
   */
  public override suspend fun updatePurchaseState(
    purchaseToken: String,
    expectedStateKeys: List<String>,
    newStateKey: String,
    updatedAtEpochMs: Long,
  ): Int {
    // The SQL is assembled at call time because the IN list needs one placeholder per expected
    // key, so its length varies from call to call.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE billing_purchases")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET purchase_state_key = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updated_at_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE purchase_token = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND purchase_state_key IN (")
    val _inputSize: Int = expectedStateKeys.size
    // appendPlaceholders writes _inputSize comma-separated question marks, for example "?,?" for
    // two keys.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding follows placeholder order in the text: 1 is the new state, 2 the timestamp, 3
        // the token, and the expected keys fill 4 onward. Example: two expected keys occupy
        // placeholders 4 and 5.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newStateKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, purchaseToken)
        _argIndex = 4
        for (_item: String in expectedStateKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // step() executes the UPDATE. getTotalChangedRows then reads the connection's change
        // count, inside the same transaction, so it reflects this statement.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set on grant status with a single expected value; it returns 1 when the token's
   * grant_status_key matched and was replaced, otherwise 0.
   */
  public override suspend fun updateGrantStatus(
    purchaseToken: String,
    expectedGrantStatusKey: String,
    newGrantStatusKey: String,
    updatedAtEpochMs: Long,
  ): Int {
    // The UPDATE keeps the text placeholder order: new key, timestamp, token, expected key,
    // matching the binds below.
    val _sql: String = """
        UPDATE billing_purchases
        SET grant_status_key = ?,
            updated_at_epoch_ms = ?
        WHERE purchase_token = ?
          AND grant_status_key = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newGrantStatusKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, purchaseToken)
        _argIndex = 4
        _stmt.bindText(_argIndex, expectedGrantStatusKey)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks a consumption attempt as started. It sets the in-progress key, adds 1 to
   * consumption_attempt_count and stamps the attempt time, but only when the purchase is in
   * purchasedStateKey, its grant status is 'granted', its consumption status is one of the
   * expected keys and at least one entitlement exists for the token. Example: a matching row with
   * count 2 ends with count 3 and the call returns 1; any failed condition returns 0 with nothing
   * changed.
   */
  public override suspend fun recordConsumptionAttempt(
    purchaseToken: String,
    purchasedStateKey: String,
    expectedConsumptionStatusKeys: List<String>,
    inProgressStatusKey: String,
    attemptAtEpochMs: Long,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE billing_purchases")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET consumption_status_key = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    // The increment is done in SQL, so the stored count, not a value read earlier by the caller,
    // is the base; two attempts committed one after another each add 1.
    _stringBuilder.append("            consumption_attempt_count = consumption_attempt_count + 1,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            last_consumption_attempt_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updated_at_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE purchase_token = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND purchase_state_key = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    // Grant status is fixed to the literal 'granted' in the SQL rather than passed in, unlike the
    // other status conditions.
    _stringBuilder.append("          AND grant_status_key = 'granted'")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND consumption_status_key IN (")
    val _inputSize: Int = expectedConsumptionStatusKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // EXISTS makes the update depend on the other table: a purchase with no entitlement row for
    // its token is left unchanged.
    _stringBuilder.append("          AND EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("              SELECT 1 FROM analysis_entitlements")
    _stringBuilder.append("\n")
    _stringBuilder.append("              WHERE analysis_entitlements.purchase_token = billing_purchases.purchase_token")
    _stringBuilder.append("\n")
    _stringBuilder.append("          )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders in text order: 1 in-progress key, 2 last attempt time, 3 updated time, 4
        // token, 5 purchased state, then the expected consumption keys from 6 onward.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, inProgressStatusKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, attemptAtEpochMs)
        _argIndex = 3
        // The attempt time fills both last_consumption_attempt_epoch_ms and updated_at_epoch_ms,
        // so the two columns match after a successful attempt.
        _stmt.bindLong(_argIndex, attemptAtEpochMs)
        _argIndex = 4
        _stmt.bindText(_argIndex, purchaseToken)
        _argIndex = 5
        _stmt.bindText(_argIndex, purchasedStateKey)
        _argIndex = 6
        for (_item: String in expectedConsumptionStatusKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Guarded change of consumption status: the row moves to newConsumptionStatusKey only while its
   * current key is one of the expected keys. Unlike recordConsumptionAttempt, it checks nothing
   * else and leaves the attempt counter alone.
   */
  public override suspend fun updateConsumptionStatus(
    purchaseToken: String,
    expectedConsumptionStatusKeys: List<String>,
    newConsumptionStatusKey: String,
    updatedAtEpochMs: Long,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE billing_purchases")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET consumption_status_key = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updated_at_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE purchase_token = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND consumption_status_key IN (")
    val _inputSize: Int = expectedConsumptionStatusKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binds the new key, timestamp and token to placeholders 1 to 3; the expected keys follow
        // from 4 in list order.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newConsumptionStatusKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, purchaseToken)
        _argIndex = 4
        for (_item: String in expectedConsumptionStatusKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every entitlement of a token from one availability status to another. Because
   * purchase_token is not a unique filter here, the returned count can exceed 1 when several
   * entitlements share the token; 0 means none were in the expected status.
   */
  public override suspend fun updateEntitlementAvailabilityForPurchaseToken(
    purchaseToken: String,
    expectedAvailabilityStatusKey: String,
    newAvailabilityStatusKey: String,
    updatedAtEpochMs: Long,
  ): Int {
    val _sql: String = """
        UPDATE analysis_entitlements
        SET availability_status_key = ?,
            updated_at_epoch_ms = ?
        WHERE purchase_token = ?
          AND availability_status_key = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newAvailabilityStatusKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, purchaseToken)
        _argIndex = 4
        _stmt.bindText(_argIndex, expectedAvailabilityStatusKey)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reserves one unit, but only while the entitlement is 'available' and has a free unit, with
   * free being remaining minus reserved. Example: remaining 3 and reserved 2 becomes reserved 3
   * and returns 1; a second call sees 0 free and returns 0. The check and the increment are one
   * UPDATE, so two reservations cannot both take the last free unit.
   */
  public override suspend fun reserveOne(entitlementId: String, updatedAtEpochMs: Long): Int {
    val _sql: String = """
        UPDATE analysis_entitlements
        SET quantity_reserved = quantity_reserved + 1,
            updated_at_epoch_ms = ?
        WHERE entitlement_id = ?
          AND availability_status_key = 'available'
          AND quantity_remaining - quantity_reserved > 0
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The timestamp is placeholder 1 because it appears in SET before the WHERE id.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, entitlementId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Spends a reserved unit by lowering both remaining and reserved by 1, so the free count is
   * unchanged. Example: remaining 3 and reserved 1 becomes remaining 2 and reserved 0 and returns
   * 1. The guards keep both counts from going negative, and availability status is not checked
   * here.
   */
  public override suspend fun spendReservedOne(entitlementId: String, updatedAtEpochMs: Long): Int {
    val _sql: String = """
        UPDATE analysis_entitlements
        SET quantity_remaining = quantity_remaining - 1,
            quantity_reserved = quantity_reserved - 1,
            updated_at_epoch_ms = ?
        WHERE entitlement_id = ?
          AND quantity_remaining > 0
          AND quantity_reserved > 0
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, entitlementId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a reserved unit to the free pool by lowering reserved by 1 while leaving remaining as
   * it is. Example: remaining 2 and reserved 1 becomes reserved 0, freeing one unit; with reserved
   * already 0 the guard stops the update and the call returns 0.
   */
  public override suspend fun releaseReservedOne(entitlementId: String, updatedAtEpochMs: Long):
      Int {
    val _sql: String = """
        UPDATE analysis_entitlements
        SET quantity_reserved = quantity_reserved - 1,
            updated_at_epoch_ms = ?
        WHERE entitlement_id = ?
          AND quantity_reserved > 0
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, entitlementId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Type converters this DAO needs from the database; the list is empty because every column maps
   * directly to text or integer.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
