/*
 * Implements DreamInterpretationDao with Room over three tables: AI analyses per dream entry, one
 * row of user notes per entry, and personal subject associations. Each write goes through an
 * adapter that is built once in an init block and binds entity fields into a prepared statement,
 * inside performSuspending as a non-read-only transaction. Each read prepares SQL, binds its key,
 * resolves column indexes by name, steps rows into entities and closes the statement in a finally
 * block. The observe methods run the same read inside createFlow, tied to one table name, so the
 * query runs again when that table changes. Init blocks run in declaration order, so every adapter
 * exists before any method can run.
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

import com.meldelia.app.data.local.entity.DreamAiAnalysisEntity
import com.meldelia.app.data.local.entity.DreamAiUserNotesEntity
import com.meldelia.app.data.local.entity.DreamPersonalAssociationEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * The database and the three write adapters are fixed at construction and shared by every method;
 * the annotation silences unchecked-cast warnings for the whole class.
 */
@Suppress("UNCHECKED_CAST")
public class DreamInterpretationDao_Impl(
  __db: RoomDatabase,
) : DreamInterpretationDao {
  /**
   * Every method passes this database to performSuspending or createFlow, so connections and
   * transactions come from it.
   */
  private val __db: RoomDatabase

  /**
   * Writes rows of dream_ai_analyses; insertAnalysis is its only user.
   */
  private val __insertAdapterOfDreamAiAnalysisEntity: EntityInsertAdapter<DreamAiAnalysisEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDreamAiAnalysisEntity = object : EntityInsertAdapter<DreamAiAnalysisEntity>() {
      // OR ABORT means a second analysis with an id that is already stored makes the statement
      // fail and the insert throw, instead of replacing the stored row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `dream_ai_analyses` (`id`,`entry_id`,`schema_version`,`request_json`,`response_json`,`generated_at_epoch_ms`,`refined_from_id`) VALUES (?,?,?,?,?,?,?)"

      // Bind positions are 1-based and must follow the column list in createQuery exactly;
      // reordering one side without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: DreamAiAnalysisEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.entryId)
        // The Int version is widened to Long because SQLite integer binding takes Long; reads
        // narrow it back with toInt.
        statement.bindLong(3, entity.schemaVersion.toLong())
        statement.bindText(4, entity.requestJson)
        statement.bindText(5, entity.responseJson)
        statement.bindLong(6, entity.generatedAtEpochMillis)
        // refinedFromId is the only nullable analysis field, so it alone chooses between bindNull
        // and bindText.
        val _tmpRefinedFromId: String? = entity.refinedFromId
        if (_tmpRefinedFromId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRefinedFromId)
        }
      }
    }
  }

  /**
   * Pairs a plain INSERT with an UPDATE keyed on entry_id, so upsertNotes leaves at most one notes
   * row per entry.
   */
  private val __upsertAdapterOfDreamAiUserNotesEntity: EntityUpsertAdapter<DreamAiUserNotesEntity>
  init {
    // Plain INSERT aborts on a key conflict, and that failure is what sends the upsert to the
    // update half.
    val _insertAdapter = object : EntityInsertAdapter<DreamAiUserNotesEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `dream_ai_user_notes` (`entry_id`,`reflection_question`,`reflection_answer`,`takeaway`,`feedback_json`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?)"

      // Six parameters in the same order as the column list: entry_id, two nullable reflection
      // fields, takeaway, feedback_json, updated_at.
      protected override fun bind(statement: SQLiteStatement, entity: DreamAiUserNotesEntity) {
        statement.bindText(1, entity.entryId)
        // Both reflection fields may be null, and each gets bindNull when unset, so a stored NULL
        // reads back as null in notes and observeNotes.
        val _tmpReflectionQuestion: String? = entity.reflectionQuestion
        if (_tmpReflectionQuestion == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpReflectionQuestion)
        }
        val _tmpReflectionAnswer: String? = entity.reflectionAnswer
        if (_tmpReflectionAnswer == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpReflectionAnswer)
        }
        // takeaway and feedbackJson are non-null and are bound directly with no null branch.
        statement.bindText(4, entity.takeaway)
        statement.bindText(5, entity.feedbackJson)
        statement.bindLong(6, entity.updatedAtEpochMillis)
      }
    }
    // Rewrites every column of the row whose entry_id matches, so fields left null in the entity
    // overwrite any stored values with NULL.
    val _updateAdapter = object : EntityDeleteOrUpdateAdapter<DreamAiUserNotesEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `dream_ai_user_notes` SET `entry_id` = ?,`reflection_question` = ?,`reflection_answer` = ?,`takeaway` = ?,`feedback_json` = ?,`updated_at_epoch_ms` = ? WHERE `entry_id` = ?"

      // Parameters 1 to 6 fill SET in insert order, and parameter 7 is the WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: DreamAiUserNotesEntity) {
        statement.bindText(1, entity.entryId)
        val _tmpReflectionQuestion: String? = entity.reflectionQuestion
        if (_tmpReflectionQuestion == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpReflectionQuestion)
        }
        val _tmpReflectionAnswer: String? = entity.reflectionAnswer
        if (_tmpReflectionAnswer == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpReflectionAnswer)
        }
        statement.bindText(4, entity.takeaway)
        statement.bindText(5, entity.feedbackJson)
        statement.bindLong(6, entity.updatedAtEpochMillis)
        // The WHERE key is the same entryId as the SET value, so the update never moves a row to a
        // different key.
        statement.bindText(7, entity.entryId)
      }
    }
    // The upsert adapter tries the insert first and falls back to the update only on a unique-key
    // conflict.
    this.__upsertAdapterOfDreamAiUserNotesEntity = EntityUpsertAdapter<DreamAiUserNotesEntity>(_insertAdapter, _updateAdapter)
  }

  /**
   * Same insert-then-update pairing for associations, keyed on id.
   */
  private val __upsertAdapterOfDreamPersonalAssociationEntity:
      EntityUpsertAdapter<DreamPersonalAssociationEntity>
  init {
    val _insertAdapter = object : EntityInsertAdapter<DreamPersonalAssociationEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `dream_personal_associations` (`id`,`subject`,`association`,`updated_at_epoch_ms`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: DreamPersonalAssociationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.association)
        statement.bindLong(4, entity.updatedAtEpochMillis)
      }
    }
    // Overwrites subject, association and timestamp of the row with the same id.
    val _updateAdapter = object : EntityDeleteOrUpdateAdapter<DreamPersonalAssociationEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `dream_personal_associations` SET `id` = ?,`subject` = ?,`association` = ?,`updated_at_epoch_ms` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement,
          entity: DreamPersonalAssociationEntity) {
        // Four SET values, then parameter 5 repeats the id for the WHERE clause.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.association)
        statement.bindLong(4, entity.updatedAtEpochMillis)
        statement.bindText(5, entity.id)
      }
    }
    this.__upsertAdapterOfDreamPersonalAssociationEntity =
        EntityUpsertAdapter<DreamPersonalAssociationEntity>(_insertAdapter, _updateAdapter)
  }

  /**
   * Runs as a write (not read-only) inside a transaction; a duplicate id throws out of this
   * suspend call.
   */
  public override suspend fun insertAnalysis(row: DreamAiAnalysisEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDreamAiAnalysisEntity.insert(_connection, row)
  }

  /**
   * Example: the first call for entry "e1" inserts a row; a later call for "e1" hits the key
   * conflict and updates that row instead, so notes("e1") returns the latest values.
   */
  public override suspend fun upsertNotes(row: DreamAiUserNotesEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDreamAiUserNotesEntity.upsert(_connection, row)
  }

  /**
   * Same insert-or-update path as upsertNotes, matched on the association id.
   */
  public override suspend fun upsertAssociation(row: DreamPersonalAssociationEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDreamPersonalAssociationEntity.upsert(_connection, row)
  }

  /**
   * Emits the entry's analyses oldest first; id breaks ties, so two rows both at 1000 ms with ids
   * "a" and "b" always come out a then b.
   */
  public override fun observeAnalyses(entryId: String): Flow<List<DreamAiAnalysisEntity>> {
    val _sql: String =
        "SELECT * FROM dream_ai_analyses WHERE entry_id = ? ORDER BY generated_at_epoch_ms, id"
    // The query is tied to dream_ai_analyses only, so a write to that table causes a fresh list to
    // be emitted, and writes to the other tables do not.
    return createFlow(__db, false, arrayOf("dream_ai_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There is a single placeholder, so the entry id always binds at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryId)
        // Columns are found by name rather than position in the SELECT * result; a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "request_json")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfGeneratedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "generated_at_epoch_ms")
        val _columnIndexOfRefinedFromId: Int = getColumnIndexOrThrow(_stmt, "refined_from_id")
        val _result: MutableList<DreamAiAnalysisEntity> = mutableListOf()
        // Each step advances one row; when the entry has no analyses, the loop never runs and an
        // empty list is emitted.
        while (_stmt.step()) {
          val _item: DreamAiAnalysisEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpSchemaVersion: Int
          // Narrows the stored integer back to Int; a value outside Int range would be truncated
          // by toInt.
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpResponseJson: String
          _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          val _tmpGeneratedAtEpochMillis: Long
          _tmpGeneratedAtEpochMillis = _stmt.getLong(_columnIndexOfGeneratedAtEpochMillis)
          // A NULL refined_from_id becomes null; any other value is read as text.
          val _tmpRefinedFromId: String?
          if (_stmt.isNull(_columnIndexOfRefinedFromId)) {
            _tmpRefinedFromId = null
          } else {
            _tmpRefinedFromId = _stmt.getText(_columnIndexOfRefinedFromId)
          }
          _item =
              DreamAiAnalysisEntity(_tmpId,_tmpEntryId,_tmpSchemaVersion,_tmpRequestJson,_tmpResponseJson,_tmpGeneratedAtEpochMillis,_tmpRefinedFromId)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even if binding, index lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observeAnalyses, with the same SQL and ordering, run read-only with no
   * transaction.
   */
  public override suspend fun analyses(entryId: String): List<DreamAiAnalysisEntity> {
    val _sql: String =
        "SELECT * FROM dream_ai_analyses WHERE entry_id = ? ORDER BY generated_at_epoch_ms, id"
    // The flags mark the call read-only and outside a transaction, unlike the write methods that
    // pass false, true.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "request_json")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfGeneratedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "generated_at_epoch_ms")
        val _columnIndexOfRefinedFromId: Int = getColumnIndexOrThrow(_stmt, "refined_from_id")
        val _result: MutableList<DreamAiAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DreamAiAnalysisEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpResponseJson: String
          _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          val _tmpGeneratedAtEpochMillis: Long
          _tmpGeneratedAtEpochMillis = _stmt.getLong(_columnIndexOfGeneratedAtEpochMillis)
          val _tmpRefinedFromId: String?
          if (_stmt.isNull(_columnIndexOfRefinedFromId)) {
            _tmpRefinedFromId = null
          } else {
            _tmpRefinedFromId = _stmt.getText(_columnIndexOfRefinedFromId)
          }
          _item =
              DreamAiAnalysisEntity(_tmpId,_tmpEntryId,_tmpSchemaVersion,_tmpRequestJson,_tmpResponseJson,_tmpGeneratedAtEpochMillis,_tmpRefinedFromId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one analysis by id and returns null when no row matches.
   */
  public override suspend fun analysis(id: String): DreamAiAnalysisEntity? {
    val _sql: String = "SELECT * FROM dream_ai_analyses WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "request_json")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfGeneratedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "generated_at_epoch_ms")
        val _columnIndexOfRefinedFromId: Int = getColumnIndexOrThrow(_stmt, "refined_from_id")
        val _result: DreamAiAnalysisEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpResponseJson: String
          _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          val _tmpGeneratedAtEpochMillis: Long
          _tmpGeneratedAtEpochMillis = _stmt.getLong(_columnIndexOfGeneratedAtEpochMillis)
          val _tmpRefinedFromId: String?
          if (_stmt.isNull(_columnIndexOfRefinedFromId)) {
            _tmpRefinedFromId = null
          } else {
            _tmpRefinedFromId = _stmt.getText(_columnIndexOfRefinedFromId)
          }
          _result =
              DreamAiAnalysisEntity(_tmpId,_tmpEntryId,_tmpSchemaVersion,_tmpRequestJson,_tmpResponseJson,_tmpGeneratedAtEpochMillis,_tmpRefinedFromId)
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
   * Emits the entry's notes, or null while no notes row exists, and emits again after any change
   * to dream_ai_user_notes.
   */
  public override fun observeNotes(entryId: String): Flow<DreamAiUserNotesEntity?> {
    val _sql: String = "SELECT * FROM dream_ai_user_notes WHERE entry_id = ?"
    return createFlow(__db, false, arrayOf("dream_ai_user_notes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryId)
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfReflectionQuestion: Int = getColumnIndexOrThrow(_stmt,
            "reflection_question")
        val _columnIndexOfReflectionAnswer: Int = getColumnIndexOrThrow(_stmt, "reflection_answer")
        val _columnIndexOfTakeaway: Int = getColumnIndexOrThrow(_stmt, "takeaway")
        val _columnIndexOfFeedbackJson: Int = getColumnIndexOrThrow(_stmt, "feedback_json")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_ms")
        // Only the first matching row is mapped; upsertNotes keeps one row per entry_id.
        val _result: DreamAiUserNotesEntity?
        if (_stmt.step()) {
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpReflectionQuestion: String?
          if (_stmt.isNull(_columnIndexOfReflectionQuestion)) {
            _tmpReflectionQuestion = null
          } else {
            _tmpReflectionQuestion = _stmt.getText(_columnIndexOfReflectionQuestion)
          }
          val _tmpReflectionAnswer: String?
          if (_stmt.isNull(_columnIndexOfReflectionAnswer)) {
            _tmpReflectionAnswer = null
          } else {
            _tmpReflectionAnswer = _stmt.getText(_columnIndexOfReflectionAnswer)
          }
          val _tmpTakeaway: String
          _tmpTakeaway = _stmt.getText(_columnIndexOfTakeaway)
          val _tmpFeedbackJson: String
          _tmpFeedbackJson = _stmt.getText(_columnIndexOfFeedbackJson)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              DreamAiUserNotesEntity(_tmpEntryId,_tmpReflectionQuestion,_tmpReflectionAnswer,_tmpTakeaway,_tmpFeedbackJson,_tmpUpdatedAtEpochMillis)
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
   * One-shot read of the same notes query, run read-only and outside a transaction.
   */
  public override suspend fun notes(entryId: String): DreamAiUserNotesEntity? {
    val _sql: String = "SELECT * FROM dream_ai_user_notes WHERE entry_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryId)
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfReflectionQuestion: Int = getColumnIndexOrThrow(_stmt,
            "reflection_question")
        val _columnIndexOfReflectionAnswer: Int = getColumnIndexOrThrow(_stmt, "reflection_answer")
        val _columnIndexOfTakeaway: Int = getColumnIndexOrThrow(_stmt, "takeaway")
        val _columnIndexOfFeedbackJson: Int = getColumnIndexOrThrow(_stmt, "feedback_json")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_ms")
        val _result: DreamAiUserNotesEntity?
        if (_stmt.step()) {
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpReflectionQuestion: String?
          if (_stmt.isNull(_columnIndexOfReflectionQuestion)) {
            _tmpReflectionQuestion = null
          } else {
            _tmpReflectionQuestion = _stmt.getText(_columnIndexOfReflectionQuestion)
          }
          val _tmpReflectionAnswer: String?
          if (_stmt.isNull(_columnIndexOfReflectionAnswer)) {
            _tmpReflectionAnswer = null
          } else {
            _tmpReflectionAnswer = _stmt.getText(_columnIndexOfReflectionAnswer)
          }
          val _tmpTakeaway: String
          _tmpTakeaway = _stmt.getText(_columnIndexOfTakeaway)
          val _tmpFeedbackJson: String
          _tmpFeedbackJson = _stmt.getText(_columnIndexOfFeedbackJson)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              DreamAiUserNotesEntity(_tmpEntryId,_tmpReflectionQuestion,_tmpReflectionAnswer,_tmpTakeaway,_tmpFeedbackJson,_tmpUpdatedAtEpochMillis)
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
   * Emits every association, most recently updated first; rows with equal timestamps are ordered
   * by ascending id.
   */
  public override fun observeAssociations(): Flow<List<DreamPersonalAssociationEntity>> {
    val _sql: String =
        "SELECT * FROM dream_personal_associations ORDER BY updated_at_epoch_ms DESC, id"
    // There is no bound parameter; the flow re-queries the whole table when
    // dream_personal_associations changes.
    return createFlow(__db, false, arrayOf("dream_personal_associations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfAssociation: Int = getColumnIndexOrThrow(_stmt, "association")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_ms")
        val _result: MutableList<DreamPersonalAssociationEntity> = mutableListOf()
        // Every row is mapped the same way, and an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: DreamPersonalAssociationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpAssociation: String
          _tmpAssociation = _stmt.getText(_columnIndexOfAssociation)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              DreamPersonalAssociationEntity(_tmpId,_tmpSubject,_tmpAssociation,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the association with this id, or null if none is stored.
   */
  public override suspend fun association(id: String): DreamPersonalAssociationEntity? {
    val _sql: String = "SELECT * FROM dream_personal_associations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfAssociation: Int = getColumnIndexOrThrow(_stmt, "association")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_ms")
        val _result: DreamPersonalAssociationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpAssociation: String
          _tmpAssociation = _stmt.getText(_columnIndexOfAssociation)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              DreamPersonalAssociationEntity(_tmpId,_tmpSubject,_tmpAssociation,_tmpUpdatedAtEpochMillis)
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
   * Runs in a write transaction; an id with no matching row deletes nothing and raises no error.
   */
  public override suspend fun deleteAssociation(id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM dream_personal_associations WHERE id = ?"
    // use closes the statement whether or not step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // One step runs the DELETE; the result is ignored because the statement returns no rows.
      _stmt.step()
    }
  }

  /**
   * Returns an empty list because every column maps straight to text or integer, so no type
   * converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
