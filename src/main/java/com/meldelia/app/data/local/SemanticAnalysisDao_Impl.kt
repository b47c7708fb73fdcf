/*
 * Stores and reads SemanticAnalysisEntity rows in the semantic_analyses table through Room. Writes
 * go through one insert adapter that binds the 19 entity fields to the placeholders of an INSERT
 * OR REPLACE. Reads come in two forms. Two suspending calls return a snapshot once, and two Flows
 * run the same query again whenever the table changes. Every query prepares its own statement,
 * binds its argument, steps through the rows, builds entities with positional constructor calls
 * and closes the statement in a finally block. The only state shared between calls is the
 * RoomDatabase handle.
 */
package com.meldelia.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.meldelia.app.data.local.entity.SemanticAnalysisEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Only silences the named warnings. Removing it changes no runtime behaviour, so it has no bearing
 * on what any query returns.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
class SemanticAnalysisDao_Impl(
  __db: RoomDatabase,
) : SemanticAnalysisDao {
  /**
   * The database handle is the only way this class reaches SQLite. The upsert, both Flows, both
   * one-shot reads and the delete all go through it.
   */
  private val __db: RoomDatabase

  init {
    // Kotlin runs property initializers and init blocks in the order they are declared. This
    // assignment therefore finishes before the adapter property below is built.
    this.__db = __db
  }

  /**
   * Built once per DAO instance and reused by every upsert. It turns one entity into one run of
   * the INSERT statement declared in createQuery.
   */
  private val __insertAdapterOfSemanticAnalysisEntity: EntityInsertAdapter<SemanticAnalysisEntity> = object : EntityInsertAdapter<SemanticAnalysisEntity>() {
    // With OR REPLACE, a row that conflicts on a key is removed and the new row is inserted in its
    // place. Nothing is merged: a null field in the entity becomes NULL in the stored row, even if
    // the old row had a value there. Placeholder n takes the n-th column in this list, so position
    // 9 is analyzed_at_epoch_ms and position 19 is last_attempt_at_epoch_ms.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `semantic_analyses` (`entry_id`,`status_key`,`input_fingerprint`,`content_json`,`analysis_version`,`prompt_version`,`schema_version`,`model`,`analyzed_at_epoch_ms`,`match_strength`,`expectedness_key`,`exposure_opportunity_key`,`commonness_class_key`,`metric_engine_version`,`commonness_engine_version`,`metric_calculated_at_epoch_ms`,`failure_key`,`attempt_count`,`last_attempt_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds by 1-based position in the exact order of the column list above. Reordering either
    // side without the other would store values in the wrong columns. Five fields are non-null and
    // bound directly. Each nullable field is tested and sent as an explicit SQL NULL when absent.
    protected override fun bind(statement: SQLiteStatement, entity: SemanticAnalysisEntity) {
      // Index 1 is entry_id, the value that the lookups, the Flow by id and the delete all filter
      // on.
      statement.bindText(1, entity.entryId)
      statement.bindText(2, entity.statusKey)
      statement.bindText(3, entity.inputFingerprint)
      // Copying the property into a local val lets Kotlin smart-cast it to String in the else
      // branch. A property read twice could not be smart-cast that way.
      val _tmpContentJson: String? = entity.contentJson
      if (_tmpContentJson == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpContentJson)
      }
      // Same null-or-text pattern as content_json, for placeholder 5.
      val _tmpAnalysisVersion: String? = entity.analysisVersion
      if (_tmpAnalysisVersion == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpAnalysisVersion)
      }
      val _tmpPromptVersion: String? = entity.promptVersion
      if (_tmpPromptVersion == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpPromptVersion)
      }
      val _tmpSchemaVersion: String? = entity.schemaVersion
      if (_tmpSchemaVersion == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpSchemaVersion)
      }
      val _tmpModel: String? = entity.model
      if (_tmpModel == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpModel)
      }
      // Nullable timestamps go through bindLong. Epoch milliseconds fit in a Long, so no
      // conversion happens here.
      val _tmpAnalyzedAtEpochMs: Long? = entity.analyzedAtEpochMs
      if (_tmpAnalyzedAtEpochMs == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpAnalyzedAtEpochMs)
      }
      // SQLiteStatement binds integers only as Long, so the Int is widened. Widening loses
      // nothing, for example 75 becomes 75L. The read paths narrow it back with toInt.
      val _tmpMatchStrength: Int? = entity.matchStrength
      if (_tmpMatchStrength == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpMatchStrength.toLong())
      }
      val _tmpExpectednessKey: String? = entity.expectednessKey
      if (_tmpExpectednessKey == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpExpectednessKey)
      }
      val _tmpExposureOpportunityKey: String? = entity.exposureOpportunityKey
      if (_tmpExposureOpportunityKey == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpExposureOpportunityKey)
      }
      // Placeholders 11 to 13 hold the three nullable key strings and follow the same null check.
      val _tmpCommonnessClassKey: String? = entity.commonnessClassKey
      if (_tmpCommonnessClassKey == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpCommonnessClassKey)
      }
      val _tmpMetricEngineVersion: String? = entity.metricEngineVersion
      if (_tmpMetricEngineVersion == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpMetricEngineVersion)
      }
      val _tmpCommonnessEngineVersion: String? = entity.commonnessEngineVersion
      if (_tmpCommonnessEngineVersion == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpCommonnessEngineVersion)
      }
      // Placeholder 16 is the second nullable timestamp. It is bound independently of analyzed_at,
      // so either one can be NULL while the other is set.
      val _tmpMetricCalculatedAtEpochMs: Long? = entity.metricCalculatedAtEpochMs
      if (_tmpMetricCalculatedAtEpochMs == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpMetricCalculatedAtEpochMs)
      }
      // failure_key can be NULL, so a successful row can be stored without any failure marker.
      val _tmpFailureKey: String? = entity.failureKey
      if (_tmpFailureKey == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpFailureKey)
      }
      // attemptCount is a non-null Int and is always written. It is widened to Long the same way
      // as matchStrength.
      statement.bindLong(18, entity.attemptCount.toLong())
      // Always bound because it is non-null. Both list queries sort on this column, so every
      // stored row has a value to order by.
      statement.bindLong(19, entity.lastAttemptAtEpochMs)
    }
  }

  /**
   * The Boolean arguments mean "not read-only" and "in a transaction". The insert runs on a writer
   * connection inside a transaction, and the caller suspends until it commits. Nothing is
   * returned, so the caller cannot tell whether an existing row was replaced.
   */
  override suspend fun upsert(analysis: SemanticAnalysisEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSemanticAnalysisEntity.insert(_connection, analysis)
  }

  /**
   * Returns a cold Flow that emits the row for entryId, or null when there is none. Once the Flow
   * is collected, any committed change to semantic_analyses reruns the query, including changes to
   * other entries. A deletion of this entry therefore produces a null emission.
   */
  override fun observeByEntryId(entryId: String): Flow<SemanticAnalysisEntity?> {
    val _sql: String = "SELECT * FROM semantic_analyses WHERE entry_id = ?"
    // The false means the query itself runs without a transaction. The table-name array is what
    // the change tracking watches, so a query that read another table would also need that table
    // listed here.
    return createFlow(__db, false, arrayOf("semantic_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // There is only one placeholder, so the argument index stays at 1 and is never advanced.
        _stmt.bindText(_argIndex, entryId)
        // Column positions are looked up by name from the result of SELECT *, so the physical
        // column order in the table does not matter. A column missing from the result throws
        // instead of silently reading the wrong slot.
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfContentJson: Int = getColumnIndexOrThrow(_stmt, "content_json")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfPromptVersion: Int = getColumnIndexOrThrow(_stmt, "prompt_version")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
        val _columnIndexOfMatchStrength: Int = getColumnIndexOrThrow(_stmt, "match_strength")
        val _columnIndexOfExpectednessKey: Int = getColumnIndexOrThrow(_stmt, "expectedness_key")
        val _columnIndexOfExposureOpportunityKey: Int = getColumnIndexOrThrow(_stmt, "exposure_opportunity_key")
        val _columnIndexOfCommonnessClassKey: Int = getColumnIndexOrThrow(_stmt, "commonness_class_key")
        val _columnIndexOfMetricEngineVersion: Int = getColumnIndexOrThrow(_stmt, "metric_engine_version")
        val _columnIndexOfCommonnessEngineVersion: Int = getColumnIndexOrThrow(_stmt, "commonness_engine_version")
        val _columnIndexOfMetricCalculatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "metric_calculated_at_epoch_ms")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfLastAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_epoch_ms")
        // Declared without a value. Each branch of the if below assigns it exactly once.
        val _result: SemanticAnalysisEntity?
        if (_stmt.step()) {
          val _tmpEntryId: String
          // entry_id, status_key and input_fingerprint are read without an isNull check, because
          // their entity fields are non-null Strings.
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpContentJson: String?
          if (_stmt.isNull(_columnIndexOfContentJson)) {
            _tmpContentJson = null
          } else {
            _tmpContentJson = _stmt.getText(_columnIndexOfContentJson)
          }
          val _tmpAnalysisVersion: String?
          if (_stmt.isNull(_columnIndexOfAnalysisVersion)) {
            _tmpAnalysisVersion = null
          } else {
            _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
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
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          // Timestamps are read with getLong into Long? and need no narrowing.
          val _tmpAnalyzedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfAnalyzedAtEpochMs)) {
            _tmpAnalyzedAtEpochMs = null
          } else {
            _tmpAnalyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs)
          }
          val _tmpMatchStrength: Int?
          if (_stmt.isNull(_columnIndexOfMatchStrength)) {
            _tmpMatchStrength = null
          } else {
            // Narrowing Long to Int keeps only the low 32 bits. Any value written through the
            // adapter came from an Int and reads back unchanged, but a stored 4294967297 would
            // come back as 1.
            _tmpMatchStrength = _stmt.getLong(_columnIndexOfMatchStrength).toInt()
          }
          val _tmpExpectednessKey: String?
          if (_stmt.isNull(_columnIndexOfExpectednessKey)) {
            _tmpExpectednessKey = null
          } else {
            _tmpExpectednessKey = _stmt.getText(_columnIndexOfExpectednessKey)
          }
          val _tmpExposureOpportunityKey: String?
          if (_stmt.isNull(_columnIndexOfExposureOpportunityKey)) {
            _tmpExposureOpportunityKey = null
          } else {
            _tmpExposureOpportunityKey = _stmt.getText(_columnIndexOfExposureOpportunityKey)
          }
          val _tmpCommonnessClassKey: String?
          if (_stmt.isNull(_columnIndexOfCommonnessClassKey)) {
            _tmpCommonnessClassKey = null
          } else {
            _tmpCommonnessClassKey = _stmt.getText(_columnIndexOfCommonnessClassKey)
          }
          val _tmpMetricEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfMetricEngineVersion)) {
            _tmpMetricEngineVersion = null
          } else {
            _tmpMetricEngineVersion = _stmt.getText(_columnIndexOfMetricEngineVersion)
          }
          val _tmpCommonnessEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfCommonnessEngineVersion)) {
            _tmpCommonnessEngineVersion = null
          } else {
            _tmpCommonnessEngineVersion = _stmt.getText(_columnIndexOfCommonnessEngineVersion)
          }
          val _tmpMetricCalculatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfMetricCalculatedAtEpochMs)) {
            _tmpMetricCalculatedAtEpochMs = null
          } else {
            _tmpMetricCalculatedAtEpochMs = _stmt.getLong(_columnIndexOfMetricCalculatedAtEpochMs)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          // attempt_count has no isNull check and goes through the same Long-to-Int narrowing as
          // match_strength.
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMs: Long
          _tmpLastAttemptAtEpochMs = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMs)
          // Arguments are passed by position, in the order of the constructor parameters. Two
          // neighbours of the same type swapped here, such as two version strings, would compile
          // and quietly put values in the wrong fields.
          _result = SemanticAnalysisEntity(_tmpEntryId,_tmpStatusKey,_tmpInputFingerprint,_tmpContentJson,_tmpAnalysisVersion,_tmpPromptVersion,_tmpSchemaVersion,_tmpModel,_tmpAnalyzedAtEpochMs,_tmpMatchStrength,_tmpExpectednessKey,_tmpExposureOpportunityKey,_tmpCommonnessClassKey,_tmpMetricEngineVersion,_tmpCommonnessEngineVersion,_tmpMetricCalculatedAtEpochMs,_tmpFailureKey,_tmpAttemptCount,_tmpLastAttemptAtEpochMs)
        } else {
          _result = null
        }
        // This returns from the Flow block, not from observeByEntryId. The value becomes this
        // run's emission.
        return@createFlow _result
      } finally {
        // Closing in finally releases the statement even when getColumnIndexOrThrow or a getter
        // throws partway through a row.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole table as a list and reruns on every committed change to semantic_analyses. An
   * empty table emits an empty list, never null.
   */
  override fun observeAll(): Flow<List<SemanticAnalysisEntity>> {
    val _sql: String =
        "SELECT * FROM semantic_analyses ORDER BY last_attempt_at_epoch_ms DESC, entry_id ASC"
    // Watches the same single table as the per-entry Flow, so both Flows rerun on the same writes.
    return createFlow(__db, false, arrayOf("semantic_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved once per run, before the loop, and reused for every row.
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfContentJson: Int = getColumnIndexOrThrow(_stmt, "content_json")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfPromptVersion: Int = getColumnIndexOrThrow(_stmt, "prompt_version")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
        val _columnIndexOfMatchStrength: Int = getColumnIndexOrThrow(_stmt, "match_strength")
        val _columnIndexOfExpectednessKey: Int = getColumnIndexOrThrow(_stmt, "expectedness_key")
        val _columnIndexOfExposureOpportunityKey: Int = getColumnIndexOrThrow(_stmt, "exposure_opportunity_key")
        val _columnIndexOfCommonnessClassKey: Int = getColumnIndexOrThrow(_stmt, "commonness_class_key")
        val _columnIndexOfMetricEngineVersion: Int = getColumnIndexOrThrow(_stmt, "metric_engine_version")
        val _columnIndexOfCommonnessEngineVersion: Int = getColumnIndexOrThrow(_stmt, "commonness_engine_version")
        val _columnIndexOfMetricCalculatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "metric_calculated_at_epoch_ms")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfLastAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_epoch_ms")
        // A fresh list is built on every rerun, so each emission has its own list.
        val _result: MutableList<SemanticAnalysisEntity> = mutableListOf()
        // step() advances one row at a time and returns false after the last row. A query with no
        // matches leaves the list empty.
        while (_stmt.step()) {
          val _item: SemanticAnalysisEntity
          val _tmpEntryId: String
          // The non-null text columns are read directly, exactly as in the single-row Flow.
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpContentJson: String?
          if (_stmt.isNull(_columnIndexOfContentJson)) {
            _tmpContentJson = null
          } else {
            _tmpContentJson = _stmt.getText(_columnIndexOfContentJson)
          }
          val _tmpAnalysisVersion: String?
          if (_stmt.isNull(_columnIndexOfAnalysisVersion)) {
            _tmpAnalysisVersion = null
          } else {
            _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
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
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpAnalyzedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfAnalyzedAtEpochMs)) {
            _tmpAnalyzedAtEpochMs = null
          } else {
            _tmpAnalyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs)
          }
          val _tmpMatchStrength: Int?
          if (_stmt.isNull(_columnIndexOfMatchStrength)) {
            _tmpMatchStrength = null
          } else {
            // Uses the same low-32-bit narrowing as the single-row read.
            _tmpMatchStrength = _stmt.getLong(_columnIndexOfMatchStrength).toInt()
          }
          val _tmpExpectednessKey: String?
          if (_stmt.isNull(_columnIndexOfExpectednessKey)) {
            _tmpExpectednessKey = null
          } else {
            _tmpExpectednessKey = _stmt.getText(_columnIndexOfExpectednessKey)
          }
          val _tmpExposureOpportunityKey: String?
          if (_stmt.isNull(_columnIndexOfExposureOpportunityKey)) {
            _tmpExposureOpportunityKey = null
          } else {
            _tmpExposureOpportunityKey = _stmt.getText(_columnIndexOfExposureOpportunityKey)
          }
          val _tmpCommonnessClassKey: String?
          if (_stmt.isNull(_columnIndexOfCommonnessClassKey)) {
            _tmpCommonnessClassKey = null
          } else {
            _tmpCommonnessClassKey = _stmt.getText(_columnIndexOfCommonnessClassKey)
          }
          val _tmpMetricEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfMetricEngineVersion)) {
            _tmpMetricEngineVersion = null
          } else {
            _tmpMetricEngineVersion = _stmt.getText(_columnIndexOfMetricEngineVersion)
          }
          val _tmpCommonnessEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfCommonnessEngineVersion)) {
            _tmpCommonnessEngineVersion = null
          } else {
            _tmpCommonnessEngineVersion = _stmt.getText(_columnIndexOfCommonnessEngineVersion)
          }
          val _tmpMetricCalculatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfMetricCalculatedAtEpochMs)) {
            _tmpMetricCalculatedAtEpochMs = null
          } else {
            _tmpMetricCalculatedAtEpochMs = _stmt.getLong(_columnIndexOfMetricCalculatedAtEpochMs)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          // attempt_count is read as non-null for every row. Only the nullable columns go through
          // isNull.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMs: Long
          _tmpLastAttemptAtEpochMs = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMs)
          // The constructor argument order must match the one in observeByEntryId. The two
          // mappings are maintained separately, so a new column has to be added to both.
          _item = SemanticAnalysisEntity(_tmpEntryId,_tmpStatusKey,_tmpInputFingerprint,_tmpContentJson,_tmpAnalysisVersion,_tmpPromptVersion,_tmpSchemaVersion,_tmpModel,_tmpAnalyzedAtEpochMs,_tmpMatchStrength,_tmpExpectednessKey,_tmpExposureOpportunityKey,_tmpCommonnessClassKey,_tmpMetricEngineVersion,_tmpCommonnessEngineVersion,_tmpMetricCalculatedAtEpochMs,_tmpFailureKey,_tmpAttemptCount,_tmpLastAttemptAtEpochMs)
          // Appending keeps the SQL order, so the list follows the ORDER BY of the query.
          _result.add(_item)
        }
        // Emits the finished list only after every row has been read.
        return@createFlow _result
      } finally {
        // The statement is released before the next rerun prepares a new one.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot version of observeByEntryId. It returns the row as it is at call time, or null, and
   * does not watch for later changes.
   */
  override suspend fun getByEntryId(entryId: String): SemanticAnalysisEntity? {
    val _sql: String = "SELECT * FROM semantic_analyses WHERE entry_id = ?"
    // The arguments mean "read-only" and "no transaction". Room may run this on a reader
    // connection, separate from the upsert and delete writers.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the single entry_id argument, the same as the Flow version.
        _stmt.bindText(_argIndex, entryId)
        // A renamed or dropped column would fail here with an exception before any row is read.
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfContentJson: Int = getColumnIndexOrThrow(_stmt, "content_json")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfPromptVersion: Int = getColumnIndexOrThrow(_stmt, "prompt_version")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
        val _columnIndexOfMatchStrength: Int = getColumnIndexOrThrow(_stmt, "match_strength")
        val _columnIndexOfExpectednessKey: Int = getColumnIndexOrThrow(_stmt, "expectedness_key")
        val _columnIndexOfExposureOpportunityKey: Int = getColumnIndexOrThrow(_stmt, "exposure_opportunity_key")
        val _columnIndexOfCommonnessClassKey: Int = getColumnIndexOrThrow(_stmt, "commonness_class_key")
        val _columnIndexOfMetricEngineVersion: Int = getColumnIndexOrThrow(_stmt, "metric_engine_version")
        val _columnIndexOfCommonnessEngineVersion: Int = getColumnIndexOrThrow(_stmt, "commonness_engine_version")
        val _columnIndexOfMetricCalculatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "metric_calculated_at_epoch_ms")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfLastAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_epoch_ms")
        val _result: SemanticAnalysisEntity?
        if (_stmt.step()) {
          val _tmpEntryId: String
          // Read without a null check because the entity field is non-null.
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpContentJson: String?
          if (_stmt.isNull(_columnIndexOfContentJson)) {
            _tmpContentJson = null
          } else {
            _tmpContentJson = _stmt.getText(_columnIndexOfContentJson)
          }
          val _tmpAnalysisVersion: String?
          if (_stmt.isNull(_columnIndexOfAnalysisVersion)) {
            _tmpAnalysisVersion = null
          } else {
            _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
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
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpAnalyzedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfAnalyzedAtEpochMs)) {
            _tmpAnalyzedAtEpochMs = null
          } else {
            _tmpAnalyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs)
          }
          val _tmpMatchStrength: Int?
          if (_stmt.isNull(_columnIndexOfMatchStrength)) {
            _tmpMatchStrength = null
          } else {
            // Uses the same Long-to-Int narrowing as the Flow paths.
            _tmpMatchStrength = _stmt.getLong(_columnIndexOfMatchStrength).toInt()
          }
          val _tmpExpectednessKey: String?
          if (_stmt.isNull(_columnIndexOfExpectednessKey)) {
            _tmpExpectednessKey = null
          } else {
            _tmpExpectednessKey = _stmt.getText(_columnIndexOfExpectednessKey)
          }
          val _tmpExposureOpportunityKey: String?
          if (_stmt.isNull(_columnIndexOfExposureOpportunityKey)) {
            _tmpExposureOpportunityKey = null
          } else {
            _tmpExposureOpportunityKey = _stmt.getText(_columnIndexOfExposureOpportunityKey)
          }
          val _tmpCommonnessClassKey: String?
          if (_stmt.isNull(_columnIndexOfCommonnessClassKey)) {
            _tmpCommonnessClassKey = null
          } else {
            _tmpCommonnessClassKey = _stmt.getText(_columnIndexOfCommonnessClassKey)
          }
          val _tmpMetricEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfMetricEngineVersion)) {
            _tmpMetricEngineVersion = null
          } else {
            _tmpMetricEngineVersion = _stmt.getText(_columnIndexOfMetricEngineVersion)
          }
          val _tmpCommonnessEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfCommonnessEngineVersion)) {
            _tmpCommonnessEngineVersion = null
          } else {
            _tmpCommonnessEngineVersion = _stmt.getText(_columnIndexOfCommonnessEngineVersion)
          }
          val _tmpMetricCalculatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfMetricCalculatedAtEpochMs)) {
            _tmpMetricCalculatedAtEpochMs = null
          } else {
            _tmpMetricCalculatedAtEpochMs = _stmt.getLong(_columnIndexOfMetricCalculatedAtEpochMs)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          // attempt_count and last_attempt_at_epoch_ms are read straight with getLong, with no
          // isNull check.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMs: Long
          _tmpLastAttemptAtEpochMs = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMs)
          // Uses the same positional constructor call as the Flow variant. It must stay in step
          // with the column list of the insert.
          _result = SemanticAnalysisEntity(_tmpEntryId,_tmpStatusKey,_tmpInputFingerprint,_tmpContentJson,_tmpAnalysisVersion,_tmpPromptVersion,_tmpSchemaVersion,_tmpModel,_tmpAnalyzedAtEpochMs,_tmpMatchStrength,_tmpExpectednessKey,_tmpExposureOpportunityKey,_tmpCommonnessClassKey,_tmpMetricEngineVersion,_tmpCommonnessEngineVersion,_tmpMetricCalculatedAtEpochMs,_tmpFailureKey,_tmpAttemptCount,_tmpLastAttemptAtEpochMs)
        } else {
          _result = null
        }
        // Returns from the performSuspending block. That value becomes what getByEntryId returns.
        return@performSuspending _result
      } finally {
        // Closes the statement whether or not a row was found.
        _stmt.close()
      }
    }
  }

  /**
   * A snapshot of every row, in the same order as observeAll. It is read once and not tracked.
   */
  override suspend fun getAll(): List<SemanticAnalysisEntity> {
    val _sql: String =
        "SELECT * FROM semantic_analyses ORDER BY last_attempt_at_epoch_ms DESC, entry_id ASC"
    // Runs read-only outside a transaction, like getByEntryId.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfContentJson: Int = getColumnIndexOrThrow(_stmt, "content_json")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfPromptVersion: Int = getColumnIndexOrThrow(_stmt, "prompt_version")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
        val _columnIndexOfMatchStrength: Int = getColumnIndexOrThrow(_stmt, "match_strength")
        val _columnIndexOfExpectednessKey: Int = getColumnIndexOrThrow(_stmt, "expectedness_key")
        val _columnIndexOfExposureOpportunityKey: Int = getColumnIndexOrThrow(_stmt, "exposure_opportunity_key")
        val _columnIndexOfCommonnessClassKey: Int = getColumnIndexOrThrow(_stmt, "commonness_class_key")
        val _columnIndexOfMetricEngineVersion: Int = getColumnIndexOrThrow(_stmt, "metric_engine_version")
        val _columnIndexOfCommonnessEngineVersion: Int = getColumnIndexOrThrow(_stmt, "commonness_engine_version")
        val _columnIndexOfMetricCalculatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "metric_calculated_at_epoch_ms")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfLastAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_epoch_ms")
        // Starts empty, so a table with no rows returns an empty list.
        val _result: MutableList<SemanticAnalysisEntity> = mutableListOf()
        // Each step yields one row, and each row produces exactly one entity in the result.
        while (_stmt.step()) {
          val _item: SemanticAnalysisEntity
          val _tmpEntryId: String
          // The non-null columns are read directly, as in the other list query.
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpContentJson: String?
          if (_stmt.isNull(_columnIndexOfContentJson)) {
            _tmpContentJson = null
          } else {
            _tmpContentJson = _stmt.getText(_columnIndexOfContentJson)
          }
          val _tmpAnalysisVersion: String?
          if (_stmt.isNull(_columnIndexOfAnalysisVersion)) {
            _tmpAnalysisVersion = null
          } else {
            _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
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
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpAnalyzedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfAnalyzedAtEpochMs)) {
            _tmpAnalyzedAtEpochMs = null
          } else {
            _tmpAnalyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs)
          }
          val _tmpMatchStrength: Int?
          if (_stmt.isNull(_columnIndexOfMatchStrength)) {
            _tmpMatchStrength = null
          } else {
            // Any value outside the Int range loses its high bits here, the same as in every other
            // read path.
            _tmpMatchStrength = _stmt.getLong(_columnIndexOfMatchStrength).toInt()
          }
          val _tmpExpectednessKey: String?
          if (_stmt.isNull(_columnIndexOfExpectednessKey)) {
            _tmpExpectednessKey = null
          } else {
            _tmpExpectednessKey = _stmt.getText(_columnIndexOfExpectednessKey)
          }
          val _tmpExposureOpportunityKey: String?
          if (_stmt.isNull(_columnIndexOfExposureOpportunityKey)) {
            _tmpExposureOpportunityKey = null
          } else {
            _tmpExposureOpportunityKey = _stmt.getText(_columnIndexOfExposureOpportunityKey)
          }
          val _tmpCommonnessClassKey: String?
          if (_stmt.isNull(_columnIndexOfCommonnessClassKey)) {
            _tmpCommonnessClassKey = null
          } else {
            _tmpCommonnessClassKey = _stmt.getText(_columnIndexOfCommonnessClassKey)
          }
          val _tmpMetricEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfMetricEngineVersion)) {
            _tmpMetricEngineVersion = null
          } else {
            _tmpMetricEngineVersion = _stmt.getText(_columnIndexOfMetricEngineVersion)
          }
          val _tmpCommonnessEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfCommonnessEngineVersion)) {
            _tmpCommonnessEngineVersion = null
          } else {
            _tmpCommonnessEngineVersion = _stmt.getText(_columnIndexOfCommonnessEngineVersion)
          }
          val _tmpMetricCalculatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfMetricCalculatedAtEpochMs)) {
            _tmpMetricCalculatedAtEpochMs = null
          } else {
            _tmpMetricCalculatedAtEpochMs = _stmt.getLong(_columnIndexOfMetricCalculatedAtEpochMs)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          // attempt_count is narrowed to Int and last_attempt_at_epoch_ms is kept as a Long.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMs: Long
          _tmpLastAttemptAtEpochMs = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMs)
          // Constructor order must match the column list of the insert and the other three read
          // paths.
          _item = SemanticAnalysisEntity(_tmpEntryId,_tmpStatusKey,_tmpInputFingerprint,_tmpContentJson,_tmpAnalysisVersion,_tmpPromptVersion,_tmpSchemaVersion,_tmpModel,_tmpAnalyzedAtEpochMs,_tmpMatchStrength,_tmpExpectednessKey,_tmpExposureOpportunityKey,_tmpCommonnessClassKey,_tmpMetricEngineVersion,_tmpCommonnessEngineVersion,_tmpMetricCalculatedAtEpochMs,_tmpFailureKey,_tmpAttemptCount,_tmpLastAttemptAtEpochMs)
          _result.add(_item)
        }
        // Returns the list in ORDER BY order: latest attempt first, then entry_id.
        return@performSuspending _result
      } finally {
        // Closes the statement after the loop, or after a thrown read.
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many rows were removed. The result is 0 when no row has this entryId, and it can
   * be greater than 1 only if the table allows duplicate entry_id values.
   */
  override suspend fun deleteByEntryId(entryId: String): Int {
    val _sql: String = "DELETE FROM semantic_analyses WHERE entry_id = ?"
    // Runs on a writer connection inside a transaction. The changed-row count is therefore read on
    // the same connection that ran the DELETE.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryId)
        // Executes the DELETE. The Boolean from step() is ignored because a DELETE produces no
        // result rows.
        _stmt.step()
        // Reads SQLite's count of rows changed by the most recent statement on this connection. It
        // must come directly after step(), before any other statement runs on the connection. As
        // the last expression in the block, it is the value the method returns.
        getTotalChangedRows(_connection)
      } finally {
        // Releases the statement even if the DELETE or the count throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO needs to Room.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to String, Long or Int, so no type
     * conversion is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
