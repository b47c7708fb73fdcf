/*
 * Implements DataSpotlightDao on Room for a table whose row of interest is the one with
 * singleton_id 0. Writes go through one insert adapter whose INSERT OR REPLACE overwrites any row
 * that clashes on a key, so repeated upserts replace the row instead of adding more. Reads come in
 * two forms with the same row mapping: observeCurrent returns a Flow that runs the query again
 * whenever data_spotlights changes, and getCurrent runs it once. Both return null when no row with
 * singleton_id 0 exists, and deleteCurrent removes that row and reports how many rows changed.
 */
package com.meldelia.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.meldelia.app.data.local.entity.DataSpotlightEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class DataSpotlightDao_Impl(
  __db: RoomDatabase,
) : DataSpotlightDao {
  /**
   * Database handle that every operation in this class uses to get its connection, transaction or
   * table-change Flow.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; it holds the INSERT OR REPLACE statement
   * and binds the twelve columns from an entity.
   */
  private val __insertAdapterOfDataSpotlightEntity: EntityInsertAdapter<DataSpotlightEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDataSpotlightEntity = object : EntityInsertAdapter<DataSpotlightEntity>() {
      // OR REPLACE makes SQLite delete any existing row that clashes on a primary or unique key
      // before inserting, so writing an entity with the same key again overwrites the old
      // spotlight instead of failing. The placeholder order must match the bind indexes below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `data_spotlights` (`singleton_id`,`source_entry_id`,`status_key`,`input_fingerprint`,`statement`,`model`,`prompt_version`,`schema_version`,`generated_at_epoch_ms`,`failure_key`,`attempt_count`,`last_attempt_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes are 1-based and follow the column list in createQuery; moving a column there
      // without renumbering here would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: DataSpotlightEntity) {
        // The Int id is widened to Long for SQLite's 64-bit integer binding; the reads in this
        // class only find the row whose id is bound here as 0.
        statement.bindLong(1, entity.singletonId.toLong())
        statement.bindText(2, entity.sourceEntryId)
        statement.bindText(3, entity.statusKey)
        statement.bindText(4, entity.inputFingerprint)
        // Each nullable field is bound as SQL NULL when absent, so the readers below see isNull
        // and give back null.
        val _tmpStatement: String? = entity.statement
        if (_tmpStatement == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpStatement)
        }
        val _tmpModel: String? = entity.model
        if (_tmpModel == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpModel)
        }
        val _tmpPromptVersion: String? = entity.promptVersion
        if (_tmpPromptVersion == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPromptVersion)
        }
        val _tmpSchemaVersion: String? = entity.schemaVersion
        if (_tmpSchemaVersion == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSchemaVersion)
        }
        val _tmpGeneratedAtEpochMs: Long? = entity.generatedAtEpochMs
        if (_tmpGeneratedAtEpochMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpGeneratedAtEpochMs)
        }
        val _tmpFailureKey: String? = entity.failureKey
        if (_tmpFailureKey == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFailureKey)
        }
        // attemptCount is stored as a 64-bit integer and narrowed back with toInt on read, and
        // lastAttemptAtEpochMs is non-null, so it is always bound as a number.
        statement.bindLong(11, entity.attemptCount.toLong())
        statement.bindLong(12, entity.lastAttemptAtEpochMs)
      }
    }
  }

  /**
   * Runs as a write, not read-only, inside a transaction, and suspends until the adapter has run
   * the insert on the connection it was given.
   */
  public override suspend fun upsert(spotlight: DataSpotlightEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDataSpotlightEntity.insert(_connection, spotlight)
  }

  /**
   * The Flow watches the data_spotlights table, so every write there, including upsert and
   * deleteCurrent, makes the query run again and emit the current row or null.
   */
  public override fun observeCurrent(): Flow<DataSpotlightEntity?> {
    val _sql: String = "SELECT * FROM data_spotlights WHERE singleton_id = 0"
    return createFlow(__db, false, arrayOf("data_spotlights")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so their order in the table does not matter, and a missing
        // column throws instead of reading the wrong index.
        val _columnIndexOfSingletonId: Int = getColumnIndexOrThrow(_stmt, "singleton_id")
        val _columnIndexOfSourceEntryId: Int = getColumnIndexOrThrow(_stmt, "source_entry_id")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfStatement: Int = getColumnIndexOrThrow(_stmt, "statement")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfPromptVersion: Int = getColumnIndexOrThrow(_stmt, "prompt_version")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfGeneratedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "generated_at_epoch_ms")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfLastAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_epoch_ms")
        // Only the first row is read; if step finds no row, the result is null.
        val _result: DataSpotlightEntity?
        if (_stmt.step()) {
          val _tmpSingletonId: Int
          // The stored 64-bit integer is narrowed to Int; a value in Int range, such as 0, comes
          // back unchanged.
          _tmpSingletonId = _stmt.getLong(_columnIndexOfSingletonId).toInt()
          val _tmpSourceEntryId: String
          _tmpSourceEntryId = _stmt.getText(_columnIndexOfSourceEntryId)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          // Each nullable column is checked with isNull first, so an SQL NULL becomes a Kotlin
          // null instead of being read as text.
          val _tmpStatement: String?
          if (_stmt.isNull(_columnIndexOfStatement)) {
            _tmpStatement = null
          } else {
            _tmpStatement = _stmt.getText(_columnIndexOfStatement)
          }
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpPromptVersion: String?
          if (_stmt.isNull(_columnIndexOfPromptVersion)) {
            _tmpPromptVersion = null
          } else {
            _tmpPromptVersion = _stmt.getText(_columnIndexOfPromptVersion)
          }
          val _tmpSchemaVersion: String?
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion)
          }
          val _tmpGeneratedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfGeneratedAtEpochMs)) {
            _tmpGeneratedAtEpochMs = null
          } else {
            _tmpGeneratedAtEpochMs = _stmt.getLong(_columnIndexOfGeneratedAtEpochMs)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMs: Long
          _tmpLastAttemptAtEpochMs = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMs)
          // The constructor arguments are positional and follow the same field order as the
          // adapter's bind calls.
          _result = DataSpotlightEntity(_tmpSingletonId,_tmpSourceEntryId,_tmpStatusKey,_tmpInputFingerprint,_tmpStatement,_tmpModel,_tmpPromptVersion,_tmpSchemaVersion,_tmpGeneratedAtEpochMs,_tmpFailureKey,_tmpAttemptCount,_tmpLastAttemptAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same row as observeCurrent, run read-only and outside a transaction; the
   * mapping is the same, so a change to the columns must be made in both methods.
   */
  public override suspend fun getCurrent(): DataSpotlightEntity? {
    val _sql: String = "SELECT * FROM data_spotlights WHERE singleton_id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSingletonId: Int = getColumnIndexOrThrow(_stmt, "singleton_id")
        val _columnIndexOfSourceEntryId: Int = getColumnIndexOrThrow(_stmt, "source_entry_id")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfStatement: Int = getColumnIndexOrThrow(_stmt, "statement")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfPromptVersion: Int = getColumnIndexOrThrow(_stmt, "prompt_version")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfGeneratedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "generated_at_epoch_ms")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfLastAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_epoch_ms")
        val _result: DataSpotlightEntity?
        if (_stmt.step()) {
          val _tmpSingletonId: Int
          _tmpSingletonId = _stmt.getLong(_columnIndexOfSingletonId).toInt()
          val _tmpSourceEntryId: String
          _tmpSourceEntryId = _stmt.getText(_columnIndexOfSourceEntryId)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpStatement: String?
          if (_stmt.isNull(_columnIndexOfStatement)) {
            _tmpStatement = null
          } else {
            _tmpStatement = _stmt.getText(_columnIndexOfStatement)
          }
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpPromptVersion: String?
          if (_stmt.isNull(_columnIndexOfPromptVersion)) {
            _tmpPromptVersion = null
          } else {
            _tmpPromptVersion = _stmt.getText(_columnIndexOfPromptVersion)
          }
          val _tmpSchemaVersion: String?
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion)
          }
          val _tmpGeneratedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfGeneratedAtEpochMs)) {
            _tmpGeneratedAtEpochMs = null
          } else {
            _tmpGeneratedAtEpochMs = _stmt.getLong(_columnIndexOfGeneratedAtEpochMs)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMs: Long
          _tmpLastAttemptAtEpochMs = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMs)
          _result = DataSpotlightEntity(_tmpSingletonId,_tmpSourceEntryId,_tmpStatusKey,_tmpInputFingerprint,_tmpStatement,_tmpModel,_tmpPromptVersion,_tmpSchemaVersion,_tmpGeneratedAtEpochMs,_tmpFailureKey,_tmpAttemptCount,_tmpLastAttemptAtEpochMs)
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
   * Runs as a write inside a transaction and returns the number of rows the DELETE removed: 0 when
   * there was no row with singleton_id 0, and 1 when one such row existed.
   */
  public override suspend fun deleteCurrent(): Int {
    val _sql: String = "DELETE FROM data_spotlights WHERE singleton_id = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // step runs the DELETE; the statement returns no rows, so its result is not used.
        _stmt.step()
        // The count is read on the same connection right after the step, so it reflects this
        // DELETE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to an integer or text, so no type
     * converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
