/*
 * Implements AnalysisCheckpointDao on top of a RoomDatabase. Writes pass through one insert
 * adapter that binds each entity's thirteen fields to positional placeholders. Both reads run the
 * same SELECT and map each row back into an AnalysisDiscoveryCheckpointEntity with the same
 * column-by-column code. observeAll wraps that mapping in a Flow that re-runs when the table
 * changes, while getAll runs it once. The bind order, the column list and the entity constructor's
 * parameter order must all stay in step: any field added to the entity needs a matching change in
 * all three places.
 */
package com.meldelia.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.meldelia.app.data.local.entity.AnalysisDiscoveryCheckpointEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_NULLABLE")
public class AnalysisCheckpointDao_Impl(
  __db: RoomDatabase,
) : AnalysisCheckpointDao {
  /**
   * The database every statement runs against. It is assigned once in init from the constructor
   * argument.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insertAll call. It holds the INSERT text and the
   * entity-to-parameter binding.
   */
  private val __insertAdapterOfAnalysisDiscoveryCheckpointEntity:
      EntityInsertAdapter<AnalysisDiscoveryCheckpointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAnalysisDiscoveryCheckpointEntity = object :
        EntityInsertAdapter<AnalysisDiscoveryCheckpointEntity>() {
      // The thirteen "?" placeholders are numbered 1 to 13 in the order of the column list, and
      // bind below must use exactly those numbers. OR IGNORE carries the interface's IGNORE
      // conflict strategy into the SQL.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `analysis_discovery_checkpoints` (`pattern_id`,`pattern_key`,`pattern_type_key`,`discovered_at_epoch_ms`,`training_entry_count`,`source_version`,`observed_count`,`expected_count`,`lift`,`effect_size`,`adjusted_probability`,`robustness_score`,`recurrence_span_days`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Copies one entity into the prepared statement. Int fields are widened to Long, because
      // SQLite stores all integers as 64-bit values.
      protected override fun bind(statement: SQLiteStatement,
          entity: AnalysisDiscoveryCheckpointEntity) {
        statement.bindText(1, entity.patternId)
        statement.bindText(2, entity.patternKey)
        statement.bindText(3, entity.patternTypeKey)
        statement.bindLong(4, entity.discoveredAtEpochMs)
        statement.bindLong(5, entity.trainingEntryCount.toLong())
        statement.bindText(6, entity.sourceVersion)
        statement.bindLong(7, entity.observedCount.toLong())
        statement.bindDouble(8, entity.expectedCount)
        statement.bindDouble(9, entity.lift)
        statement.bindDouble(10, entity.effectSize)
        statement.bindDouble(11, entity.adjustedProbability)
        // robustnessScore is the only nullable field, so it alone needs a branch that writes SQL
        // NULL instead of a number.
        val _tmpRobustnessScore: Double? = entity.robustnessScore
        if (_tmpRobustnessScore == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpRobustnessScore)
        }
        // Placeholder 13 is the last one in the column list, so it must stay the last bind call's
        // index.
        statement.bindLong(13, entity.recurrenceSpanDays)
      }
    }
  }

  /**
   * In performSuspending, false marks the work as a write and true runs it inside a transaction. A
   * batch therefore either inserts all of its non-conflicting rows or, if an error is thrown,
   * none.
   */
  public override suspend fun insertAll(checkpoints: List<AnalysisDiscoveryCheckpointEntity>):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnalysisDiscoveryCheckpointEntity.insert(_connection, checkpoints)
  }

  public override fun observeAll(): Flow<List<AnalysisDiscoveryCheckpointEntity>> {
    // trimMargin strips each line up to and including its "|". The leftover blank lines and
    // spacing are whitespace, which SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM analysis_discovery_checkpoints
        |        ORDER BY discovered_at_epoch_ms ASC, pattern_id ASC
        |        
        """.trimMargin()
    // createFlow watches the analysis_discovery_checkpoints table and re-runs the block whenever
    // that table is invalidated, emitting a fresh full list each time. Changes to other tables do
    // not trigger it.
    return createFlow(__db, false, arrayOf("analysis_discovery_checkpoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when a column lookup or a row read throws.
      // Without it the prepared statement would leak on every failed emission.
      try {
        // Columns are looked up by name, so the order of SELECT * does not matter. A column that
        // has been renamed or dropped throws here, before any row is read.
        val _columnIndexOfPatternId: Int = getColumnIndexOrThrow(_stmt, "pattern_id")
        val _columnIndexOfPatternKey: Int = getColumnIndexOrThrow(_stmt, "pattern_key")
        val _columnIndexOfPatternTypeKey: Int = getColumnIndexOrThrow(_stmt, "pattern_type_key")
        val _columnIndexOfDiscoveredAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "discovered_at_epoch_ms")
        val _columnIndexOfTrainingEntryCount: Int = getColumnIndexOrThrow(_stmt, "training_entry_count")
        val _columnIndexOfSourceVersion: Int = getColumnIndexOrThrow(_stmt, "source_version")
        val _columnIndexOfObservedCount: Int = getColumnIndexOrThrow(_stmt, "observed_count")
        val _columnIndexOfExpectedCount: Int = getColumnIndexOrThrow(_stmt, "expected_count")
        val _columnIndexOfLift: Int = getColumnIndexOrThrow(_stmt, "lift")
        val _columnIndexOfEffectSize: Int = getColumnIndexOrThrow(_stmt, "effect_size")
        val _columnIndexOfAdjustedProbability: Int = getColumnIndexOrThrow(_stmt, "adjusted_probability")
        val _columnIndexOfRobustnessScore: Int = getColumnIndexOrThrow(_stmt, "robustness_score")
        val _columnIndexOfRecurrenceSpanDays: Int = getColumnIndexOrThrow(_stmt, "recurrence_span_days")
        // Starts empty, so a table with no rows produces an empty list, never null.
        val _result: MutableList<AnalysisDiscoveryCheckpointEntity> = mutableListOf()
        // step() advances one row and returns false once the rows are exhausted. Each pass builds
        // exactly one entity.
        while (_stmt.step()) {
          val _item: AnalysisDiscoveryCheckpointEntity
          val _tmpPatternId: String
          _tmpPatternId = _stmt.getText(_columnIndexOfPatternId)
          val _tmpPatternKey: String
          _tmpPatternKey = _stmt.getText(_columnIndexOfPatternKey)
          val _tmpPatternTypeKey: String
          _tmpPatternTypeKey = _stmt.getText(_columnIndexOfPatternTypeKey)
          val _tmpDiscoveredAtEpochMs: Long
          _tmpDiscoveredAtEpochMs = _stmt.getLong(_columnIndexOfDiscoveredAtEpochMs)
          val _tmpTrainingEntryCount: Int
          // toInt keeps only the low 32 bits of the stored Long. A stored value above
          // Int.MAX_VALUE, such as 2147483648, would come back as -2147483648.
          _tmpTrainingEntryCount = _stmt.getLong(_columnIndexOfTrainingEntryCount).toInt()
          val _tmpSourceVersion: String
          _tmpSourceVersion = _stmt.getText(_columnIndexOfSourceVersion)
          val _tmpObservedCount: Int
          _tmpObservedCount = _stmt.getLong(_columnIndexOfObservedCount).toInt()
          val _tmpExpectedCount: Double
          _tmpExpectedCount = _stmt.getDouble(_columnIndexOfExpectedCount)
          val _tmpLift: Double
          _tmpLift = _stmt.getDouble(_columnIndexOfLift)
          val _tmpEffectSize: Double
          _tmpEffectSize = _stmt.getDouble(_columnIndexOfEffectSize)
          val _tmpAdjustedProbability: Double
          _tmpAdjustedProbability = _stmt.getDouble(_columnIndexOfAdjustedProbability)
          // isNull is checked first because reading a NULL column as a double yields 0.0. Without
          // the check, a missing score would be indistinguishable from a real score of zero.
          val _tmpRobustnessScore: Double?
          if (_stmt.isNull(_columnIndexOfRobustnessScore)) {
            _tmpRobustnessScore = null
          } else {
            _tmpRobustnessScore = _stmt.getDouble(_columnIndexOfRobustnessScore)
          }
          val _tmpRecurrenceSpanDays: Long
          _tmpRecurrenceSpanDays = _stmt.getLong(_columnIndexOfRecurrenceSpanDays)
          // The arguments are positional, so they must follow the entity constructor's parameter
          // order exactly. Swapping two fields of the same type, such as lift and effectSize,
          // would still compile but would store each value under the other's name.
          _item = AnalysisDiscoveryCheckpointEntity(_tmpPatternId,_tmpPatternKey,_tmpPatternTypeKey,_tmpDiscoveredAtEpochMs,_tmpTrainingEntryCount,_tmpSourceVersion,_tmpObservedCount,_tmpExpectedCount,_tmpLift,_tmpEffectSize,_tmpAdjustedProbability,_tmpRobustnessScore,_tmpRecurrenceSpanDays)
          _result.add(_item)
        }
        // The last expression of the try block is the value emitted to collectors.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read that returns the same rows, in the same order, as a single emission of
   * observeAll.
   */
  public override suspend fun getAll(): List<AnalysisDiscoveryCheckpointEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM analysis_discovery_checkpoints
        |        ORDER BY discovered_at_epoch_ms ASC, pattern_id ASC
        |        
        """.trimMargin()
    // true marks the connection as read-only and false skips the transaction. A single SELECT
    // already reads a consistent snapshot on its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPatternId: Int = getColumnIndexOrThrow(_stmt, "pattern_id")
        val _columnIndexOfPatternKey: Int = getColumnIndexOrThrow(_stmt, "pattern_key")
        val _columnIndexOfPatternTypeKey: Int = getColumnIndexOrThrow(_stmt, "pattern_type_key")
        val _columnIndexOfDiscoveredAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "discovered_at_epoch_ms")
        val _columnIndexOfTrainingEntryCount: Int = getColumnIndexOrThrow(_stmt, "training_entry_count")
        val _columnIndexOfSourceVersion: Int = getColumnIndexOrThrow(_stmt, "source_version")
        val _columnIndexOfObservedCount: Int = getColumnIndexOrThrow(_stmt, "observed_count")
        val _columnIndexOfExpectedCount: Int = getColumnIndexOrThrow(_stmt, "expected_count")
        val _columnIndexOfLift: Int = getColumnIndexOrThrow(_stmt, "lift")
        val _columnIndexOfEffectSize: Int = getColumnIndexOrThrow(_stmt, "effect_size")
        val _columnIndexOfAdjustedProbability: Int = getColumnIndexOrThrow(_stmt, "adjusted_probability")
        val _columnIndexOfRobustnessScore: Int = getColumnIndexOrThrow(_stmt, "robustness_score")
        val _columnIndexOfRecurrenceSpanDays: Int = getColumnIndexOrThrow(_stmt, "recurrence_span_days")
        val _result: MutableList<AnalysisDiscoveryCheckpointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalysisDiscoveryCheckpointEntity
          val _tmpPatternId: String
          _tmpPatternId = _stmt.getText(_columnIndexOfPatternId)
          val _tmpPatternKey: String
          _tmpPatternKey = _stmt.getText(_columnIndexOfPatternKey)
          val _tmpPatternTypeKey: String
          _tmpPatternTypeKey = _stmt.getText(_columnIndexOfPatternTypeKey)
          val _tmpDiscoveredAtEpochMs: Long
          _tmpDiscoveredAtEpochMs = _stmt.getLong(_columnIndexOfDiscoveredAtEpochMs)
          val _tmpTrainingEntryCount: Int
          _tmpTrainingEntryCount = _stmt.getLong(_columnIndexOfTrainingEntryCount).toInt()
          val _tmpSourceVersion: String
          _tmpSourceVersion = _stmt.getText(_columnIndexOfSourceVersion)
          val _tmpObservedCount: Int
          _tmpObservedCount = _stmt.getLong(_columnIndexOfObservedCount).toInt()
          val _tmpExpectedCount: Double
          _tmpExpectedCount = _stmt.getDouble(_columnIndexOfExpectedCount)
          val _tmpLift: Double
          _tmpLift = _stmt.getDouble(_columnIndexOfLift)
          val _tmpEffectSize: Double
          _tmpEffectSize = _stmt.getDouble(_columnIndexOfEffectSize)
          val _tmpAdjustedProbability: Double
          _tmpAdjustedProbability = _stmt.getDouble(_columnIndexOfAdjustedProbability)
          val _tmpRobustnessScore: Double?
          if (_stmt.isNull(_columnIndexOfRobustnessScore)) {
            _tmpRobustnessScore = null
          } else {
            _tmpRobustnessScore = _stmt.getDouble(_columnIndexOfRobustnessScore)
          }
          val _tmpRecurrenceSpanDays: Long
          _tmpRecurrenceSpanDays = _stmt.getLong(_columnIndexOfRecurrenceSpanDays)
          // The same positional constructor call as in observeAll; the two copies must change
          // together.
          _item = AnalysisDiscoveryCheckpointEntity(_tmpPatternId,_tmpPatternKey,_tmpPatternTypeKey,_tmpDiscoveredAtEpochMs,_tmpTrainingEntryCount,_tmpSourceVersion,_tmpObservedCount,_tmpExpectedCount,_tmpLift,_tmpEffectSize,_tmpAdjustedProbability,_tmpRobustnessScore,_tmpRecurrenceSpanDays)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed: every column maps directly to a String, Long, Int or Double.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
