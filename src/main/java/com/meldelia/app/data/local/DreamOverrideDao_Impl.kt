/*
 * Keeps per-entry feature override rows in the dream_feature_overrides table through Room, each
 * row identified by the pair of entry id and feature key. Writes go through upsert and delete, and
 * each runs in a suspending write transaction. observeAll returns a Flow that re-reads the whole
 * table, sorted, whenever the table is invalidated. It therefore sees the effect of every upsert
 * or delete made through this database.
 */
package com.meldelia.app.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.meldelia.app.data.local.entity.DreamOverrideEntity

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName", "RedundantVisibilityModifier", "RedundantUnitReturnType")
public class DreamOverrideDao_Impl(
  __db: RoomDatabase,
) : DreamOverrideDao {
  private val __db: RoomDatabase

  /**
   * Pairs an insert with an update: Room first tries the INSERT, and if it fails on a uniqueness
   * conflict it runs the UPDATE for the same entity instead.
   */
  private val __upsertAdapterOfDreamOverrideEntity: EntityUpsertAdapter<DreamOverrideEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfDreamOverrideEntity = EntityUpsertAdapter<DreamOverrideEntity>(object : EntityInsertAdapter<DreamOverrideEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `dream_feature_overrides` (`entry_id`,`feature_key`,`content_fingerprint`,`decision_key`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DreamOverrideEntity) {
        statement.bindText(1, entity.entryId)
        statement.bindText(2, entity.featureKey)
        statement.bindText(3, entity.contentFingerprint)
        statement.bindText(4, entity.decisionKey)
      }
    }, object : EntityDeleteOrUpdateAdapter<DreamOverrideEntity>() {
      // The key columns are set to their own values, so in effect only content_fingerprint and
      // decision_key change on the matched row.
      protected override fun createQuery(): String = "UPDATE `dream_feature_overrides` SET `entry_id` = ?,`feature_key` = ?,`content_fingerprint` = ?,`decision_key` = ? WHERE `entry_id` = ? AND `feature_key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DreamOverrideEntity) {
        statement.bindText(1, entity.entryId)
        statement.bindText(2, entity.featureKey)
        statement.bindText(3, entity.contentFingerprint)
        statement.bindText(4, entity.decisionKey)
        // Positions 5 and 6 repeat the key so the WHERE clause matches the row with the same entry
        // id and feature key.
        statement.bindText(5, entity.entryId)
        statement.bindText(6, entity.featureKey)
      }
    })
  }

  /**
   * The false and true arguments mark this as a write that runs inside a transaction.
   */
  public override suspend fun upsert(value: DreamOverrideEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDreamOverrideEntity.upsert(_connection, value)
  }

  public override fun observeAll(): Flow<List<DreamOverrideEntity>> {
    // Sorting by both key columns fixes the order of each emission, for example rows (b,x), (a,y),
    // (a,x) are emitted as (a,x), (a,y), (b,x).
    val _sql: String = "SELECT * FROM dream_feature_overrides ORDER BY entry_id, feature_key"
    // The table list tells Room which table's invalidation makes the Flow run this query again.
    return createFlow(__db, false, arrayOf("dream_feature_overrides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once before the loop, and the lookup throws if a column
        // is absent from the result.
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfFeatureKey: Int = getColumnIndexOrThrow(_stmt, "feature_key")
        val _columnIndexOfContentFingerprint: Int = getColumnIndexOrThrow(_stmt, "content_fingerprint")
        val _columnIndexOfDecisionKey: Int = getColumnIndexOrThrow(_stmt, "decision_key")
        val _result: MutableList<DreamOverrideEntity> = mutableListOf()
        // An empty table yields an empty list rather than no emission.
        while (_stmt.step()) {
          val _item: DreamOverrideEntity
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpFeatureKey: String
          _tmpFeatureKey = _stmt.getText(_columnIndexOfFeatureKey)
          val _tmpContentFingerprint: String
          _tmpContentFingerprint = _stmt.getText(_columnIndexOfContentFingerprint)
          val _tmpDecisionKey: String
          _tmpDecisionKey = _stmt.getText(_columnIndexOfDecisionKey)
          _item = DreamOverrideEntity(_tmpEntryId,_tmpFeatureKey,_tmpContentFingerprint,_tmpDecisionKey)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(entryId: String, featureKey: String) {
    val _sql: String = "DELETE FROM dream_feature_overrides WHERE entry_id = ? AND feature_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, entryId)
        _argIndex = 2
        _stmt.bindText(_argIndex, featureKey)
        // A single step runs the DELETE, and a pair that matches no row simply removes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty, so this DAO needs no type converters registered.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
