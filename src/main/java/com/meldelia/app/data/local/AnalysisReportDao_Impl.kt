/*
 * Stores and queries rows of the `analysis_reports` table for AnalysisReportDao, running every
 * statement against the RoomDatabase passed to the constructor. Reads come in two shapes:
 * suspending one-shot lookups through performSuspending, and Flows through createFlow that run
 * their query again whenever `analysis_reports` is invalidated by a write. Every read maps the
 * same 21 columns by name into an AnalysisReportEntity, with the same null handling each time. The
 * status changes are UPDATEs guarded by the current status_key. They return the changed-row count,
 * so a 0 tells the caller that nothing matched. The single insert aborts on a constraint conflict
 * instead of replacing the existing row.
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
import com.meldelia.app.data.local.entity.AnalysisReportEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements AnalysisReportDao over one RoomDatabase. Its only state is that database and a
 * reusable insert adapter. Each method prepares and closes its own statement on the connection
 * Room lends it, so no statement outlives a call.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNREACHABLE_CODE")
public class AnalysisReportDao_Impl(
  __db: RoomDatabase,
) : AnalysisReportDao {
  /**
   * Database that every query and update runs against; it is assigned once in init and never
   * reassigned.
   */
  private val db: RoomDatabase

  /**
   * Insert adapter built once in init and reused by every insertReport call; it carries both the
   * INSERT text and the entity-to-parameter binding.
   */
  private val __insertAdapterOfAnalysisReportEntity: EntityInsertAdapter<AnalysisReportEntity>
  /**
   * Construction only stores the database and builds the adapter object; no SQL runs until one of
   * the methods is called.
   */
  init {
    this.db = __db
    // The adapter pairs the SQL from createQuery with bind, which fills parameters 1 to 21 in the
    // exact order of the column list. Adding, removing or reordering a column therefore means
    // editing both places in step, or values land in the wrong columns.
    this.__insertAdapterOfAnalysisReportEntity = object : EntityInsertAdapter<AnalysisReportEntity>() {
      // OR ABORT makes a constraint conflict, such as a duplicate key, fail this statement and
      // throw. The existing row is neither replaced nor silently kept.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `analysis_reports` (`report_id`,`report_type_key`,`status_key`,`entitlement_id`,`created_at_epoch_ms`,`started_at_epoch_ms`,`completed_at_epoch_ms`,`analysis_start_epoch_ms`,`analysis_end_epoch_ms`,`input_entry_count`,`input_fingerprint`,`analysis_version`,`discovery_version`,`gemini_model`,`summary`,`content_schema_version`,`structured_content_json`,`provider_classification_json`,`failure_key`,`attempt_count`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each nullable property is copied into a local before the null check so that the smart cast
      // to a non-null Long or String holds for the bind call. A null is written as SQL NULL, never
      // as 0 or empty text.
      protected override fun bind(statement: SQLiteStatement, entity: AnalysisReportEntity) {
        statement.bindText(1, entity.reportId)
        statement.bindText(2, entity.reportTypeKey)
        statement.bindText(3, entity.statusKey)
        statement.bindText(4, entity.entitlementId)
        statement.bindLong(5, entity.createdAtEpochMs)
        val _tmpStartedAtEpochMs: Long? = entity.startedAtEpochMs
        if (_tmpStartedAtEpochMs == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpStartedAtEpochMs)
        }
        val _tmpCompletedAtEpochMs: Long? = entity.completedAtEpochMs
        if (_tmpCompletedAtEpochMs == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpCompletedAtEpochMs)
        }
        // The analysis window bounds are required values; of the timestamps, only the started and
        // completed times may be stored as NULL.
        statement.bindLong(8, entity.analysisStartEpochMs)
        statement.bindLong(9, entity.analysisEndEpochMs)
        // Int counts are stored as 64-bit integers by widening with toLong; every read narrows
        // them back with toInt, as described at getReport.
        statement.bindLong(10, entity.inputEntryCount.toLong())
        statement.bindText(11, entity.inputFingerprint)
        statement.bindText(12, entity.analysisVersion)
        statement.bindText(13, entity.discoveryVersion)
        val _tmpGeminiModel: String? = entity.geminiModel
        if (_tmpGeminiModel == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpGeminiModel)
        }
        val _tmpSummary: String? = entity.summary
        if (_tmpSummary == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSummary)
        }
        statement.bindText(16, entity.contentSchemaVersion)
        val _tmpStructuredContentJson: String? = entity.structuredContentJson
        if (_tmpStructuredContentJson == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpStructuredContentJson)
        }
        val _tmpProviderClassificationJson: String? = entity.providerClassificationJson
        if (_tmpProviderClassificationJson == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpProviderClassificationJson)
        }
        val _tmpFailureKey: String? = entity.failureKey
        if (_tmpFailureKey == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpFailureKey)
        }
        // attempt_count is inserted as given. Among this class's updates, only markRunning changes
        // it afterwards, by adding one inside SQL.
        statement.bindLong(20, entity.attemptCount.toLong())
        // On insert, updated_at_epoch_ms comes from the entity; each update method below sets it
        // from a caller-supplied value rather than reading a clock itself.
        statement.bindLong(21, entity.updatedAtEpochMs)
      }
    }
  }

  /**
   * Runs the insert through performSuspending marked writable and inside a transaction, so a
   * constraint error rolls back and propagates to the caller. Nothing is returned, not even the
   * new row id.
   */
  public override suspend fun insertReport(report: AnalysisReportEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfAnalysisReportEntity.insert(_connection, report)
  }

  /**
   * Looks up one report by id in a read-only call that is not wrapped in a transaction. Returns
   * null when no row matches; if several rows matched, only the first one stepped would be
   * returned.
   */
  public override suspend fun getReport(reportId: String): AnalysisReportEntity? {
    val _sql: String = "SELECT * FROM analysis_reports WHERE report_id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The single `?` in the WHERE clause is parameter 1, and the id is bound as text before
        // the statement is stepped.
        _stmt.bindText(_argIndex, reportId)
        // Column positions are resolved by name once, before any row is read, so the column order
        // of SELECT * does not matter. getColumnIndexOrThrow throws when a name is missing from
        // the result, so a table lacking a column fails here instead of producing a partial
        // entity.
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "report_id")
        val _columnIndexOfReportTypeKey: Int = getColumnIndexOrThrow(_stmt, "report_type_key")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_ms")
        val _columnIndexOfCompletedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "completed_at_epoch_ms")
        val _columnIndexOfAnalysisStartEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_start_epoch_ms")
        val _columnIndexOfAnalysisEndEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_end_epoch_ms")
        val _columnIndexOfInputEntryCount: Int = getColumnIndexOrThrow(_stmt, "input_entry_count")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfDiscoveryVersion: Int = getColumnIndexOrThrow(_stmt, "discovery_version")
        val _columnIndexOfGeminiModel: Int = getColumnIndexOrThrow(_stmt, "gemini_model")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfContentSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "content_schema_version")
        val _columnIndexOfStructuredContentJson: Int = getColumnIndexOrThrow(_stmt, "structured_content_json")
        val _columnIndexOfProviderClassificationJson: Int = getColumnIndexOrThrow(_stmt, "provider_classification_json")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: AnalysisReportEntity?
        if (_stmt.step()) {
          val _tmpReportId: String
          _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          val _tmpReportTypeKey: String
          _tmpReportTypeKey = _stmt.getText(_columnIndexOfReportTypeKey)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpStartedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMs)) {
            _tmpStartedAtEpochMs = null
          } else {
            _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          }
          val _tmpCompletedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMs)) {
            _tmpCompletedAtEpochMs = null
          } else {
            _tmpCompletedAtEpochMs = _stmt.getLong(_columnIndexOfCompletedAtEpochMs)
          }
          val _tmpAnalysisStartEpochMs: Long
          _tmpAnalysisStartEpochMs = _stmt.getLong(_columnIndexOfAnalysisStartEpochMs)
          val _tmpAnalysisEndEpochMs: Long
          _tmpAnalysisEndEpochMs = _stmt.getLong(_columnIndexOfAnalysisEndEpochMs)
          val _tmpInputEntryCount: Int
          // input_entry_count is read as a Long and narrowed with toInt, which keeps the low 32
          // bits. A stored 5 reads back as 5, and so would 4294967301.
          _tmpInputEntryCount = _stmt.getLong(_columnIndexOfInputEntryCount).toInt()
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpAnalysisVersion: String
          _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
          val _tmpDiscoveryVersion: String
          _tmpDiscoveryVersion = _stmt.getText(_columnIndexOfDiscoveryVersion)
          val _tmpGeminiModel: String?
          if (_stmt.isNull(_columnIndexOfGeminiModel)) {
            _tmpGeminiModel = null
          } else {
            _tmpGeminiModel = _stmt.getText(_columnIndexOfGeminiModel)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpContentSchemaVersion: String
          _tmpContentSchemaVersion = _stmt.getText(_columnIndexOfContentSchemaVersion)
          val _tmpStructuredContentJson: String?
          if (_stmt.isNull(_columnIndexOfStructuredContentJson)) {
            _tmpStructuredContentJson = null
          } else {
            _tmpStructuredContentJson = _stmt.getText(_columnIndexOfStructuredContentJson)
          }
          val _tmpProviderClassificationJson: String?
          if (_stmt.isNull(_columnIndexOfProviderClassificationJson)) {
            _tmpProviderClassificationJson = null
          } else {
            _tmpProviderClassificationJson = _stmt.getText(_columnIndexOfProviderClassificationJson)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          // Arguments go in positionally, in the entity constructor's parameter order. The pairing
          // of columns to fields relies on this argument list and the reads above staying aligned.
          _result = AnalysisReportEntity(_tmpReportId,_tmpReportTypeKey,_tmpStatusKey,_tmpEntitlementId,_tmpCreatedAtEpochMs,_tmpStartedAtEpochMs,_tmpCompletedAtEpochMs,_tmpAnalysisStartEpochMs,_tmpAnalysisEndEpochMs,_tmpInputEntryCount,_tmpInputFingerprint,_tmpAnalysisVersion,_tmpDiscoveryVersion,_tmpGeminiModel,_tmpSummary,_tmpContentSchemaVersion,_tmpStructuredContentJson,_tmpProviderClassificationJson,_tmpFailureKey,_tmpAttemptCount,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as getReport, but wrapped in createFlow. The block runs when the
   * Flow is collected and again after any write that invalidates `analysis_reports`, including
   * writes to other reports. It emits null while no row has this id and the mapped entity once one
   * exists.
   */
  public override fun observeReport(reportId: String): Flow<AnalysisReportEntity?> {
    val _sql: String = "SELECT * FROM analysis_reports WHERE report_id = ?"
    // The false means the block is not run inside a transaction. The table-name array is what ties
    // a new emission to invalidation of `analysis_reports`.
    return createFlow(db, false, arrayOf("analysis_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, reportId)
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "report_id")
        val _columnIndexOfReportTypeKey: Int = getColumnIndexOrThrow(_stmt, "report_type_key")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_ms")
        val _columnIndexOfCompletedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "completed_at_epoch_ms")
        val _columnIndexOfAnalysisStartEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_start_epoch_ms")
        val _columnIndexOfAnalysisEndEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_end_epoch_ms")
        val _columnIndexOfInputEntryCount: Int = getColumnIndexOrThrow(_stmt, "input_entry_count")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfDiscoveryVersion: Int = getColumnIndexOrThrow(_stmt, "discovery_version")
        val _columnIndexOfGeminiModel: Int = getColumnIndexOrThrow(_stmt, "gemini_model")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfContentSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "content_schema_version")
        val _columnIndexOfStructuredContentJson: Int = getColumnIndexOrThrow(_stmt, "structured_content_json")
        val _columnIndexOfProviderClassificationJson: Int = getColumnIndexOrThrow(_stmt, "provider_classification_json")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: AnalysisReportEntity?
        if (_stmt.step()) {
          val _tmpReportId: String
          _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          val _tmpReportTypeKey: String
          _tmpReportTypeKey = _stmt.getText(_columnIndexOfReportTypeKey)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpStartedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMs)) {
            _tmpStartedAtEpochMs = null
          } else {
            _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          }
          val _tmpCompletedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMs)) {
            _tmpCompletedAtEpochMs = null
          } else {
            _tmpCompletedAtEpochMs = _stmt.getLong(_columnIndexOfCompletedAtEpochMs)
          }
          val _tmpAnalysisStartEpochMs: Long
          _tmpAnalysisStartEpochMs = _stmt.getLong(_columnIndexOfAnalysisStartEpochMs)
          val _tmpAnalysisEndEpochMs: Long
          _tmpAnalysisEndEpochMs = _stmt.getLong(_columnIndexOfAnalysisEndEpochMs)
          val _tmpInputEntryCount: Int
          // Narrowed with toInt, so only the low 32 bits of the stored value survive, as in
          // getReport.
          _tmpInputEntryCount = _stmt.getLong(_columnIndexOfInputEntryCount).toInt()
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpAnalysisVersion: String
          _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
          val _tmpDiscoveryVersion: String
          _tmpDiscoveryVersion = _stmt.getText(_columnIndexOfDiscoveryVersion)
          val _tmpGeminiModel: String?
          if (_stmt.isNull(_columnIndexOfGeminiModel)) {
            _tmpGeminiModel = null
          } else {
            _tmpGeminiModel = _stmt.getText(_columnIndexOfGeminiModel)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpContentSchemaVersion: String
          _tmpContentSchemaVersion = _stmt.getText(_columnIndexOfContentSchemaVersion)
          val _tmpStructuredContentJson: String?
          if (_stmt.isNull(_columnIndexOfStructuredContentJson)) {
            _tmpStructuredContentJson = null
          } else {
            _tmpStructuredContentJson = _stmt.getText(_columnIndexOfStructuredContentJson)
          }
          val _tmpProviderClassificationJson: String?
          if (_stmt.isNull(_columnIndexOfProviderClassificationJson)) {
            _tmpProviderClassificationJson = null
          } else {
            _tmpProviderClassificationJson = _stmt.getText(_columnIndexOfProviderClassificationJson)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = AnalysisReportEntity(_tmpReportId,_tmpReportTypeKey,_tmpStatusKey,_tmpEntitlementId,_tmpCreatedAtEpochMs,_tmpStartedAtEpochMs,_tmpCompletedAtEpochMs,_tmpAnalysisStartEpochMs,_tmpAnalysisEndEpochMs,_tmpInputEntryCount,_tmpInputFingerprint,_tmpAnalysisVersion,_tmpDiscoveryVersion,_tmpGeminiModel,_tmpSummary,_tmpContentSchemaVersion,_tmpStructuredContentJson,_tmpProviderClassificationJson,_tmpFailureKey,_tmpAttemptCount,_tmpUpdatedAtEpochMs)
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
   * Emits every report as one list when collected and again after each write to
   * `analysis_reports`. An empty table gives an empty list, never null.
   */
  public override fun observeReports(): Flow<List<AnalysisReportEntity>> {
    // Sorts newest first by created_at_epoch_ms, and report_id breaks ties so the order stays
    // stable. Two reports created at 1000 with ids "a" and "b" are listed as "b" then "a".
    val _sql: String = "\n        SELECT * FROM analysis_reports\n        ORDER BY created_at_epoch_ms DESC, report_id DESC\n        "
    return createFlow(db, false, arrayOf("analysis_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "report_id")
        val _columnIndexOfReportTypeKey: Int = getColumnIndexOrThrow(_stmt, "report_type_key")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_ms")
        val _columnIndexOfCompletedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "completed_at_epoch_ms")
        val _columnIndexOfAnalysisStartEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_start_epoch_ms")
        val _columnIndexOfAnalysisEndEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_end_epoch_ms")
        val _columnIndexOfInputEntryCount: Int = getColumnIndexOrThrow(_stmt, "input_entry_count")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfDiscoveryVersion: Int = getColumnIndexOrThrow(_stmt, "discovery_version")
        val _columnIndexOfGeminiModel: Int = getColumnIndexOrThrow(_stmt, "gemini_model")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfContentSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "content_schema_version")
        val _columnIndexOfStructuredContentJson: Int = getColumnIndexOrThrow(_stmt, "structured_content_json")
        val _columnIndexOfProviderClassificationJson: Int = getColumnIndexOrThrow(_stmt, "provider_classification_json")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MutableList<AnalysisReportEntity> = mutableListOf()
        // Each successful step() yields one row, and the loop ends when step() returns false. The
        // list therefore holds one entity per row in the table.
        while (_stmt.step()) {
          val _item: AnalysisReportEntity
          val _tmpReportId: String
          _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          val _tmpReportTypeKey: String
          _tmpReportTypeKey = _stmt.getText(_columnIndexOfReportTypeKey)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpStartedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMs)) {
            _tmpStartedAtEpochMs = null
          } else {
            _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          }
          val _tmpCompletedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMs)) {
            _tmpCompletedAtEpochMs = null
          } else {
            _tmpCompletedAtEpochMs = _stmt.getLong(_columnIndexOfCompletedAtEpochMs)
          }
          val _tmpAnalysisStartEpochMs: Long
          _tmpAnalysisStartEpochMs = _stmt.getLong(_columnIndexOfAnalysisStartEpochMs)
          val _tmpAnalysisEndEpochMs: Long
          _tmpAnalysisEndEpochMs = _stmt.getLong(_columnIndexOfAnalysisEndEpochMs)
          val _tmpInputEntryCount: Int
          _tmpInputEntryCount = _stmt.getLong(_columnIndexOfInputEntryCount).toInt()
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpAnalysisVersion: String
          _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
          val _tmpDiscoveryVersion: String
          _tmpDiscoveryVersion = _stmt.getText(_columnIndexOfDiscoveryVersion)
          val _tmpGeminiModel: String?
          if (_stmt.isNull(_columnIndexOfGeminiModel)) {
            _tmpGeminiModel = null
          } else {
            _tmpGeminiModel = _stmt.getText(_columnIndexOfGeminiModel)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpContentSchemaVersion: String
          _tmpContentSchemaVersion = _stmt.getText(_columnIndexOfContentSchemaVersion)
          val _tmpStructuredContentJson: String?
          if (_stmt.isNull(_columnIndexOfStructuredContentJson)) {
            _tmpStructuredContentJson = null
          } else {
            _tmpStructuredContentJson = _stmt.getText(_columnIndexOfStructuredContentJson)
          }
          val _tmpProviderClassificationJson: String?
          if (_stmt.isNull(_columnIndexOfProviderClassificationJson)) {
            _tmpProviderClassificationJson = null
          } else {
            _tmpProviderClassificationJson = _stmt.getText(_columnIndexOfProviderClassificationJson)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          // Each row is mapped exactly as in getReport and appended in query order, which
          // preserves the ORDER BY.
          _item = AnalysisReportEntity(_tmpReportId,_tmpReportTypeKey,_tmpStatusKey,_tmpEntitlementId,_tmpCreatedAtEpochMs,_tmpStartedAtEpochMs,_tmpCompletedAtEpochMs,_tmpAnalysisStartEpochMs,_tmpAnalysisEndEpochMs,_tmpInputEntryCount,_tmpInputFingerprint,_tmpAnalysisVersion,_tmpDiscoveryVersion,_tmpGeminiModel,_tmpSummary,_tmpContentSchemaVersion,_tmpStructuredContentJson,_tmpProviderClassificationJson,_tmpFailureKey,_tmpAttemptCount,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single oldest report whose status_key is queued, running or failed_retryable.
   * Returns null when the table is empty or every report has some other status.
   */
  public override suspend fun getNonterminalReport(): AnalysisReportEntity? {
    // Ascending order with LIMIT 1 picks the earliest created report, and on equal
    // created_at_epoch_ms the lower report_id wins, so ids "a" and "b" both created at 1000 yield
    // "a". The status set is literal SQL, not a parameter, so changing it means editing this text
    // and the matching text in observeNonterminalReport.
    val _sql: String =
        "\n        SELECT * FROM analysis_reports\n        WHERE status_key IN ('queued', 'running', 'failed_retryable')\n        ORDER BY created_at_epoch_ms ASC, report_id ASC\n        LIMIT 1\n        "
    // Read-only and not in a transaction, like getReport.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "report_id")
        val _columnIndexOfReportTypeKey: Int = getColumnIndexOrThrow(_stmt, "report_type_key")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_ms")
        val _columnIndexOfCompletedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "completed_at_epoch_ms")
        val _columnIndexOfAnalysisStartEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_start_epoch_ms")
        val _columnIndexOfAnalysisEndEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_end_epoch_ms")
        val _columnIndexOfInputEntryCount: Int = getColumnIndexOrThrow(_stmt, "input_entry_count")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfDiscoveryVersion: Int = getColumnIndexOrThrow(_stmt, "discovery_version")
        val _columnIndexOfGeminiModel: Int = getColumnIndexOrThrow(_stmt, "gemini_model")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfContentSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "content_schema_version")
        val _columnIndexOfStructuredContentJson: Int = getColumnIndexOrThrow(_stmt, "structured_content_json")
        val _columnIndexOfProviderClassificationJson: Int = getColumnIndexOrThrow(_stmt, "provider_classification_json")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: AnalysisReportEntity?
        if (_stmt.step()) {
          val _tmpReportId: String
          _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          val _tmpReportTypeKey: String
          _tmpReportTypeKey = _stmt.getText(_columnIndexOfReportTypeKey)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpStartedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMs)) {
            _tmpStartedAtEpochMs = null
          } else {
            _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          }
          val _tmpCompletedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMs)) {
            _tmpCompletedAtEpochMs = null
          } else {
            _tmpCompletedAtEpochMs = _stmt.getLong(_columnIndexOfCompletedAtEpochMs)
          }
          val _tmpAnalysisStartEpochMs: Long
          _tmpAnalysisStartEpochMs = _stmt.getLong(_columnIndexOfAnalysisStartEpochMs)
          val _tmpAnalysisEndEpochMs: Long
          _tmpAnalysisEndEpochMs = _stmt.getLong(_columnIndexOfAnalysisEndEpochMs)
          val _tmpInputEntryCount: Int
          _tmpInputEntryCount = _stmt.getLong(_columnIndexOfInputEntryCount).toInt()
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpAnalysisVersion: String
          _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
          val _tmpDiscoveryVersion: String
          _tmpDiscoveryVersion = _stmt.getText(_columnIndexOfDiscoveryVersion)
          val _tmpGeminiModel: String?
          if (_stmt.isNull(_columnIndexOfGeminiModel)) {
            _tmpGeminiModel = null
          } else {
            _tmpGeminiModel = _stmt.getText(_columnIndexOfGeminiModel)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpContentSchemaVersion: String
          _tmpContentSchemaVersion = _stmt.getText(_columnIndexOfContentSchemaVersion)
          val _tmpStructuredContentJson: String?
          if (_stmt.isNull(_columnIndexOfStructuredContentJson)) {
            _tmpStructuredContentJson = null
          } else {
            _tmpStructuredContentJson = _stmt.getText(_columnIndexOfStructuredContentJson)
          }
          val _tmpProviderClassificationJson: String?
          if (_stmt.isNull(_columnIndexOfProviderClassificationJson)) {
            _tmpProviderClassificationJson = null
          } else {
            _tmpProviderClassificationJson = _stmt.getText(_columnIndexOfProviderClassificationJson)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = AnalysisReportEntity(_tmpReportId,_tmpReportTypeKey,_tmpStatusKey,_tmpEntitlementId,_tmpCreatedAtEpochMs,_tmpStartedAtEpochMs,_tmpCompletedAtEpochMs,_tmpAnalysisStartEpochMs,_tmpAnalysisEndEpochMs,_tmpInputEntryCount,_tmpInputFingerprint,_tmpAnalysisVersion,_tmpDiscoveryVersion,_tmpGeminiModel,_tmpSummary,_tmpContentSchemaVersion,_tmpStructuredContentJson,_tmpProviderClassificationJson,_tmpFailureKey,_tmpAttemptCount,_tmpUpdatedAtEpochMs)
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
   * Flow form of getNonterminalReport, with the same SQL and mapping. It emits again after each
   * write to `analysis_reports`. When the current oldest nonterminal report is moved to complete
   * or cancelled, the next emission is the next oldest nonterminal report, or null if none remain.
   */
  public override fun observeNonterminalReport(): Flow<AnalysisReportEntity?> {
    val _sql: String =
        "\n        SELECT * FROM analysis_reports\n        WHERE status_key IN ('queued', 'running', 'failed_retryable')\n        ORDER BY created_at_epoch_ms ASC, report_id ASC\n        LIMIT 1\n        "
    return createFlow(db, false, arrayOf("analysis_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "report_id")
        val _columnIndexOfReportTypeKey: Int = getColumnIndexOrThrow(_stmt, "report_type_key")
        val _columnIndexOfStatusKey: Int = getColumnIndexOrThrow(_stmt, "status_key")
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_ms")
        val _columnIndexOfCompletedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "completed_at_epoch_ms")
        val _columnIndexOfAnalysisStartEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_start_epoch_ms")
        val _columnIndexOfAnalysisEndEpochMs: Int = getColumnIndexOrThrow(_stmt, "analysis_end_epoch_ms")
        val _columnIndexOfInputEntryCount: Int = getColumnIndexOrThrow(_stmt, "input_entry_count")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "input_fingerprint")
        val _columnIndexOfAnalysisVersion: Int = getColumnIndexOrThrow(_stmt, "analysis_version")
        val _columnIndexOfDiscoveryVersion: Int = getColumnIndexOrThrow(_stmt, "discovery_version")
        val _columnIndexOfGeminiModel: Int = getColumnIndexOrThrow(_stmt, "gemini_model")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfContentSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "content_schema_version")
        val _columnIndexOfStructuredContentJson: Int = getColumnIndexOrThrow(_stmt, "structured_content_json")
        val _columnIndexOfProviderClassificationJson: Int = getColumnIndexOrThrow(_stmt, "provider_classification_json")
        val _columnIndexOfFailureKey: Int = getColumnIndexOrThrow(_stmt, "failure_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: AnalysisReportEntity?
        if (_stmt.step()) {
          val _tmpReportId: String
          _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          val _tmpReportTypeKey: String
          _tmpReportTypeKey = _stmt.getText(_columnIndexOfReportTypeKey)
          val _tmpStatusKey: String
          _tmpStatusKey = _stmt.getText(_columnIndexOfStatusKey)
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpStartedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMs)) {
            _tmpStartedAtEpochMs = null
          } else {
            _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          }
          val _tmpCompletedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMs)) {
            _tmpCompletedAtEpochMs = null
          } else {
            _tmpCompletedAtEpochMs = _stmt.getLong(_columnIndexOfCompletedAtEpochMs)
          }
          val _tmpAnalysisStartEpochMs: Long
          _tmpAnalysisStartEpochMs = _stmt.getLong(_columnIndexOfAnalysisStartEpochMs)
          val _tmpAnalysisEndEpochMs: Long
          _tmpAnalysisEndEpochMs = _stmt.getLong(_columnIndexOfAnalysisEndEpochMs)
          val _tmpInputEntryCount: Int
          _tmpInputEntryCount = _stmt.getLong(_columnIndexOfInputEntryCount).toInt()
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpAnalysisVersion: String
          _tmpAnalysisVersion = _stmt.getText(_columnIndexOfAnalysisVersion)
          val _tmpDiscoveryVersion: String
          _tmpDiscoveryVersion = _stmt.getText(_columnIndexOfDiscoveryVersion)
          val _tmpGeminiModel: String?
          if (_stmt.isNull(_columnIndexOfGeminiModel)) {
            _tmpGeminiModel = null
          } else {
            _tmpGeminiModel = _stmt.getText(_columnIndexOfGeminiModel)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpContentSchemaVersion: String
          _tmpContentSchemaVersion = _stmt.getText(_columnIndexOfContentSchemaVersion)
          val _tmpStructuredContentJson: String?
          if (_stmt.isNull(_columnIndexOfStructuredContentJson)) {
            _tmpStructuredContentJson = null
          } else {
            _tmpStructuredContentJson = _stmt.getText(_columnIndexOfStructuredContentJson)
          }
          val _tmpProviderClassificationJson: String?
          if (_stmt.isNull(_columnIndexOfProviderClassificationJson)) {
            _tmpProviderClassificationJson = null
          } else {
            _tmpProviderClassificationJson = _stmt.getText(_columnIndexOfProviderClassificationJson)
          }
          val _tmpFailureKey: String?
          if (_stmt.isNull(_columnIndexOfFailureKey)) {
            _tmpFailureKey = null
          } else {
            _tmpFailureKey = _stmt.getText(_columnIndexOfFailureKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = AnalysisReportEntity(_tmpReportId,_tmpReportTypeKey,_tmpStatusKey,_tmpEntitlementId,_tmpCreatedAtEpochMs,_tmpStartedAtEpochMs,_tmpCompletedAtEpochMs,_tmpAnalysisStartEpochMs,_tmpAnalysisEndEpochMs,_tmpInputEntryCount,_tmpInputFingerprint,_tmpAnalysisVersion,_tmpDiscoveryVersion,_tmpGeminiModel,_tmpSummary,_tmpContentSchemaVersion,_tmpStructuredContentJson,_tmpProviderClassificationJson,_tmpFailureKey,_tmpAttemptCount,_tmpUpdatedAtEpochMs)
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
   * Moves one report to running if its current status_key is in expectedStatusKeys. In the same
   * statement it stamps the start time, clears completed_at_epoch_ms and failure_key, and adds one
   * to attempt_count. It returns the changed-row count, so 0 means the id is absent or its status
   * was not expected. Example: a failed_retryable row with attempt_count 2 and expected keys
   * ["queued", "failed_retryable"] becomes running with attempt_count 3, and the call returns 1.
   */
  public override suspend fun markRunning(
    reportId: String,
    expectedStatusKeys: List<String>,
    startedAtEpochMs: Long,
    updatedAtEpochMs: Long,
  ): Int {
    // The SQL is assembled on each call because the IN list needs one placeholder per expected
    // status key; every other fragment is fixed text.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE analysis_reports")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET status_key = 'running',")
    _stringBuilder.append("\n")
    _stringBuilder.append("            started_at_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            completed_at_epoch_ms = NULL,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            failure_key = NULL,")
    _stringBuilder.append("\n")
    // The increment is computed from the stored value inside the UPDATE itself, so the caller
    // neither passes nor needs to know the current count.
    _stringBuilder.append("            attempt_count = attempt_count + 1,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updated_at_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE report_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND status_key IN (")
    val _inputSize: Int = expectedStatusKeys.size
    // appendPlaceholders writes one `?` per key, separated by commas, so two keys give "?,?". An
    // empty list writes nothing and leaves IN (), which SQLite treats as matching no row, so the
    // call returns 0.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    // Runs writable and inside a transaction; the SQL is prepared only now, on the connection Room
    // provides.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameter indices follow the placeholder order in the SQL text: start time at 1, updated
        // time at 2, report id at 3, then the status keys from 4 upward. With two expected keys,
        // those keys land at 4 and 5.
        _stmt.bindLong(_argIndex, startedAtEpochMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, reportId)
        _argIndex = 4
        // Each key takes the next index after the fixed parameters. The number bound matches the
        // placeholders because this loop walks the same list whose size set them.
        for (_item: String in expectedStatusKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // step() executes the UPDATE and yields no row. The result comes from getTotalChangedRows,
        // which reports how many rows the last statement on this connection changed.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For one report whose status is in expectedStatusKeys, replaces the analysis window, input
   * count and input fingerprint. It also clears the previous results: provider classification,
   * gemini_model, summary, structured content and failure_key. status_key, attempt_count and the
   * started and completed times are left as they were. Returns the changed-row count, which is 0
   * when the id is absent or its status was not expected.
   */
  public override suspend fun rebaseline(
    reportId: String,
    expectedStatusKeys: List<String>,
    analysisStartEpochMs: Long,
    analysisEndEpochMs: Long,
    inputEntryCount: Int,
    inputFingerprint: String,
    updatedAtEpochMs: Long,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE analysis_reports")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET analysis_start_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            analysis_end_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            input_entry_count = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            input_fingerprint = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    // After this update, no stored classification, summary or structured content remains alongside
    // the new input fields.
    _stringBuilder.append("            provider_classification_json = NULL,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            gemini_model = NULL,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            summary = NULL,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            structured_content_json = NULL,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            failure_key = NULL,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updated_at_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE report_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND status_key IN (")
    val _inputSize: Int = expectedStatusKeys.size
    // Same placeholder rule as markRunning: one `?` per key, and an empty list matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding order is start 1, end 2, count 3, fingerprint 4, updated time 5, report id 6,
        // then the status keys from 7. A single expected key therefore binds at 7.
        _stmt.bindLong(_argIndex, analysisStartEpochMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, analysisEndEpochMs)
        _argIndex = 3
        // The Int count is widened to Long for binding, and reads narrow it back with toInt.
        _stmt.bindLong(_argIndex, inputEntryCount.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, inputFingerprint)
        _argIndex = 5
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 6
        _stmt.bindText(_argIndex, reportId)
        _argIndex = 7
        for (_item: String in expectedStatusKeys) {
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
   * Stores the provider classification JSON and the model name on one report, but only while its
   * status_key equals expectedStatusKey; the status itself is not changed. A null geminiModel
   * writes SQL NULL and replaces any earlier model. Returns the changed-row count, which is 0 if
   * the status has moved on or the id is absent.
   */
  public override suspend fun saveClassification(
    reportId: String,
    expectedStatusKey: String,
    providerClassificationJson: String,
    geminiModel: String?,
    updatedAtEpochMs: Long,
  ): Int {
    // The guard compares against one status with `=`, so the SQL is fixed text and needs no
    // builder.
    val _sql: String = "\n        UPDATE analysis_reports\n        SET provider_classification_json = ?,\n            gemini_model = ?,\n            updated_at_epoch_ms = ?\n        WHERE report_id = ?\n          AND status_key = ?\n        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, providerClassificationJson)
        _argIndex = 2
        // Null is bound explicitly with bindNull, and the parameter keeps index 2 either way, so
        // the later indices never shift.
        if (geminiModel == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, geminiModel)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 4
        _stmt.bindText(_argIndex, reportId)
        _argIndex = 5
        _stmt.bindText(_argIndex, expectedStatusKey)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status complete and stores the completion time, model, summary and structured content,
   * and clears failure_key. This happens only if the report's status equals expectedStatusKey.
   * started_at_epoch_ms, attempt_count and provider_classification_json are left untouched.
   * Returns the changed-row count, which is 0 when the guard fails, for example when markCancelled
   * has already set cancelled and the caller expected running.
   */
  public override suspend fun markComplete(
    reportId: String,
    expectedStatusKey: String,
    completedAtEpochMs: Long,
    geminiModel: String?,
    summary: String,
    structuredContentJson: String,
    updatedAtEpochMs: Long,
  ): Int {
    val _sql: String = "\n        UPDATE analysis_reports\n        SET status_key = 'complete',\n            completed_at_epoch_ms = ?,\n            gemini_model = ?,\n            summary = ?,\n            structured_content_json = ?,\n            failure_key = NULL,\n            updated_at_epoch_ms = ?\n        WHERE report_id = ?\n          AND status_key = ?\n        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Indices: completion time 1, model 2, summary 3, structured content 4, updated time 5,
        // report id 6, expected status 7.
        _stmt.bindLong(_argIndex, completedAtEpochMs)
        _argIndex = 2
        if (geminiModel == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, geminiModel)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, summary)
        _argIndex = 4
        _stmt.bindText(_argIndex, structuredContentJson)
        _argIndex = 5
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 6
        _stmt.bindText(_argIndex, reportId)
        _argIndex = 7
        _stmt.bindText(_argIndex, expectedStatusKey)
        _stmt.step()
        // Returns the changed-row count, as described at markRunning.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status failed_retryable with the given failure_key on one report whose status equals
   * expectedStatusKey. Completed time, stored results and attempt_count are unchanged.
   * failed_retryable is one of the statuses the nonterminal queries select, so the report can
   * still be picked by getNonterminalReport.
   */
  public override suspend fun markFailedRetryable(
    reportId: String,
    expectedStatusKey: String,
    failureKey: String,
    updatedAtEpochMs: Long,
  ): Int {
    val _sql: String = "\n        UPDATE analysis_reports\n        SET status_key = 'failed_retryable',\n            failure_key = ?,\n            updated_at_epoch_ms = ?\n        WHERE report_id = ?\n          AND status_key = ?\n        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Indices: failure key 1, updated time 2, report id 3, expected status 4.
        _stmt.bindText(_argIndex, failureKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, reportId)
        _argIndex = 4
        _stmt.bindText(_argIndex, expectedStatusKey)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status cancelled and clears failure_key on one report whose status is in
   * expectedStatusKeys; summary, structured content and the other timestamps are kept. cancelled
   * is not among the statuses the nonterminal queries select, so the report drops out of them.
   * Returns the changed-row count.
   */
  public override suspend fun markCancelled(
    reportId: String,
    expectedStatusKeys: List<String>,
    updatedAtEpochMs: Long,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE analysis_reports")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET status_key = 'cancelled',")
    _stringBuilder.append("\n")
    _stringBuilder.append("            failure_key = NULL,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updated_at_epoch_ms = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE report_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND status_key IN (")
    val _inputSize: Int = expectedStatusKeys.size
    // As in markRunning, one `?` per key is written, and an empty list makes the IN clause match
    // nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Indices: updated time 1, report id 2, then the status keys from 3.
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, reportId)
        _argIndex = 3
        for (_item: String in expectedStatusKeys) {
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
   * Unlike the other updates, this one has no report_id filter. Every row whose status_key equals
   * expectedStatusKey becomes failed_retryable with the given failure key and updated time. The
   * return value is how many rows moved: with three reports in running and expected key "running",
   * all three change and it returns 3, and with no such rows it returns 0.
   */
  public override suspend fun recoverInterruptedReports(
    expectedStatusKey: String,
    failureKey: String,
    updatedAtEpochMs: Long,
  ): Int {
    // attempt_count, started_at_epoch_ms and any stored results are not touched, so a recovered
    // report keeps the count from its last markRunning.
    val _sql: String = "\n        UPDATE analysis_reports\n        SET status_key = 'failed_retryable',\n            failure_key = ?,\n            updated_at_epoch_ms = ?\n        WHERE status_key = ?\n        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, failureKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, expectedStatusKey)
        // All matching rows change through this one statement inside a transaction, so either all
        // of them move or, if it throws, none do.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Declares the type converters this DAO needs. There are none, because every column is bound and
   * read directly as text or as a 64-bit integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
