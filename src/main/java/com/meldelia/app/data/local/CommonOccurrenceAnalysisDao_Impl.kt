/*
 * Stores and reads rows of the common_occurrence_analyses table through a Room database,
 * converting each row to and from CommonOccurrenceAnalysisEntity. Both write methods use one
 * shared insert adapter. Its SQL replaces a conflicting row, and its bind step fixes the order of
 * 22 parameters. Reads come in two pairs that share SQL: suspend functions that query once, and
 * Flow functions that Room re-runs whenever the table changes. Every read looks up column
 * positions by name before stepping and checks nullable columns with isNull, so the row-to-entity
 * mapping must match the bind order and the entity constructor.
 */
package com.meldelia.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.meldelia.app.data.local.entity.CommonOccurrenceAnalysisEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Turns off the unchecked-cast and local-variable-evaluation-order warnings for the whole class.
 * It has no effect on what the code does at run time.
 */
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EVALUATION_ORDER")
public class CommonOccurrenceAnalysisDao_Impl(
    private val db: RoomDatabase,
) : CommonOccurrenceAnalysisDao {
    /**
     * Used by both upsert and upsertAll. It holds the SQL and the per-entity binding, so both
     * write paths store exactly the same columns in exactly the same way.
     */
    private val insertAdapter: EntityInsertAdapter<CommonOccurrenceAnalysisEntity> = object : EntityInsertAdapter<CommonOccurrenceAnalysisEntity>() {
        // With OR REPLACE, if a new row clashes with an existing row on a unique or primary key,
        // SQLite deletes the old row and inserts the new one, so a duplicate key never fails the
        // write. The column list and the 22 placeholders are matched only by position, and that
        // position is the index each bind call uses.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `common_occurrence_analyses` (`entry_id`,`common_occurrence_score`,`word_commonness_score`,`word_commonness_confidence`,`opportunity_score`,`opportunity_confidence`,`semantic_dependence_score`,`semantic_dependence_confidence`,`source_exposure_score`,`source_exposure_confidence`,`analysis_confidence`,`classification_key`,`information_value_key`,`explanation`,`factor_keys`,`analyzer_version`,`dataset_version`,`model_version`,`used_semantic_model`,`fingerprint`,`source_history_version`,`analyzed_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Parameter indexes start at 1 and follow the column list in createQuery, so adding a
        // column in the middle means renumbering every later bind call. Each nullable property is
        // checked first. It is bound as SQL NULL when absent and otherwise with its typed value.
        protected override fun bind(statement: SQLiteStatement, entity: CommonOccurrenceAnalysisEntity) {
            // entry_id is always bound as text, and it is the value that getByEntryId and
            // observeByEntryId filter on.
            statement.bindText(1, entity.entryId)
            // The score is an Int but is bound with bindLong, because the statement takes integers
            // as 64-bit values. Reads narrow it back with toInt, so a score such as 87 round-trips
            // unchanged.
            val _tmpCommonOccurrenceScore: Int? = entity.commonOccurrenceScore
            if (_tmpCommonOccurrenceScore == null) {
                statement.bindNull(2)
            } else {
                statement.bindLong(2, _tmpCommonOccurrenceScore.toLong())
            }
            // The null check keeps a missing score as NULL in the table. Binding 0.0 instead would
            // come back from every read as a real score of 0.0.
            val _tmpWordCommonnessScore: Double? = entity.wordCommonnessScore
            if (_tmpWordCommonnessScore == null) {
                statement.bindNull(3)
            } else {
                statement.bindDouble(3, _tmpWordCommonnessScore)
            }
            // Confidences are non-null Doubles and are bound directly. Indexes 3 to 10 alternate
            // between a nullable score and its non-null confidence, in four pairs.
            statement.bindDouble(4, entity.wordCommonnessConfidence)
            val _tmpOpportunityScore: Double? = entity.opportunityScore
            if (_tmpOpportunityScore == null) {
                statement.bindNull(5)
            } else {
                statement.bindDouble(5, _tmpOpportunityScore)
            }
            statement.bindDouble(6, entity.opportunityConfidence)
            // Semantic dependence follows the same pattern: a nullable score at index 7 and its
            // confidence at index 8.
            val _tmpSemanticDependenceScore: Double? = entity.semanticDependenceScore
            if (_tmpSemanticDependenceScore == null) {
                statement.bindNull(7)
            } else {
                statement.bindDouble(7, _tmpSemanticDependenceScore)
            }
            statement.bindDouble(8, entity.semanticDependenceConfidence)
            // Source exposure is the last score pair: a nullable score at 9 and a non-null
            // confidence at 10.
            val _tmpSourceExposureScore: Double? = entity.sourceExposureScore
            if (_tmpSourceExposureScore == null) {
                statement.bindNull(9)
            } else {
                statement.bindDouble(9, _tmpSourceExposureScore)
            }
            statement.bindDouble(10, entity.sourceExposureConfidence)
            // The overall confidence at index 11 is non-null, unlike the four per-factor scores
            // before it.
            statement.bindDouble(11, entity.analysisConfidence)
            // Indexes 12 to 15 are non-null Strings bound as given. factor_keys is stored as a
            // single text value, whatever form the caller chose for it.
            statement.bindText(12, entity.classificationKey)
            statement.bindText(13, entity.informationValueKey)
            statement.bindText(14, entity.explanation)
            statement.bindText(15, entity.factorKeys)
            // The analyzer version is an Int widened to Long for binding, the same way the integer
            // score is.
            statement.bindLong(16, entity.analyzerVersion.toLong())
            statement.bindText(17, entity.datasetVersion)
            // model_version is the only nullable text column. When the property is null, the
            // column gets SQL NULL rather than an empty string.
            val _tmpModelVersion: String? = entity.modelVersion
            if (_tmpModelVersion == null) {
                statement.bindNull(18)
            } else {
                statement.bindText(18, _tmpModelVersion)
            }
            // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
            // Readers map it back by comparing the stored value with 0.
            val _tmp: Int = if (entity.usedSemanticModel) 1 else 0
            statement.bindLong(19, _tmp.toLong())
            statement.bindText(20, entity.fingerprint)
            statement.bindText(21, entity.sourceHistoryVersion)
            // The timestamp is already a Long and is bound unchanged. Both list queries sort on
            // this column, newest first.
            statement.bindLong(22, entity.analyzedAtEpochMs)
        }
    }

    /**
     * The false and true arguments to performSuspending mean a writable connection inside a
     * transaction. Because of OR REPLACE, calling this twice with the same key leaves only the
     * second entity's values.
     */
    public override suspend fun upsert(analysis: CommonOccurrenceAnalysisEntity): Unit = performSuspending(db, false, true) { _connection ->
        insertAdapter.insert(_connection, analysis)
    }

    /**
     * All entities are written inside one transaction. An exception from any row propagates and
     * rolls back the rows written before it. An empty list leaves the table unchanged. If two
     * entities in the list share a key, the later one replaces the earlier one.
     */
    public override suspend fun upsertAll(analyses: List<CommonOccurrenceAnalysisEntity>): Unit = performSuspending(db, false, true) { _connection ->
        insertAdapter.insert(_connection, analyses)
    }

    /**
     * Returns a Flow that runs the query when collected and again whenever Room reports a write to
     * common_occurrence_analyses. It yields null while no row matches entryId. Change tracking is
     * per table, so a write to a different entry also makes this query run again.
     */
    public override fun observeByEntryId(entryId: String): Flow<CommonOccurrenceAnalysisEntity?> {
        // This is the same SQL as getByEntryId. Only the first matching row is ever read.
        val _sql: String = "SELECT * FROM common_occurrence_analyses WHERE entry_id = ?"
        // The false argument means the block does not run in a transaction. The table-name array
        // is what Room watches to decide when to run the block again.
        return createFlow(db, false, arrayOf("common_occurrence_analyses")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The statement is closed in the finally block, so it is released even if a column
            // lookup or value conversion throws partway through.
            try {
                // The single placeholder is bound at index 1. _argIndex is a var, but it is never
                // advanced because there is only one argument.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, entryId)
                // Column positions are looked up by name once, before stepping, because SELECT *
                // returns columns in table order and the code does not assume that order. If a
                // column is missing, getColumnIndexOrThrow throws instead of the code reading the
                // wrong field.
                val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
                val _columnIndexOfCommonOccurrenceScore: Int = getColumnIndexOrThrow(_stmt, "common_occurrence_score")
                val _columnIndexOfWordCommonnessScore: Int = getColumnIndexOrThrow(_stmt, "word_commonness_score")
                val _columnIndexOfWordCommonnessConfidence: Int = getColumnIndexOrThrow(_stmt, "word_commonness_confidence")
                val _columnIndexOfOpportunityScore: Int = getColumnIndexOrThrow(_stmt, "opportunity_score")
                val _columnIndexOfOpportunityConfidence: Int = getColumnIndexOrThrow(_stmt, "opportunity_confidence")
                val _columnIndexOfSemanticDependenceScore: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_score")
                val _columnIndexOfSemanticDependenceConfidence: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_confidence")
                val _columnIndexOfSourceExposureScore: Int = getColumnIndexOrThrow(_stmt, "source_exposure_score")
                val _columnIndexOfSourceExposureConfidence: Int = getColumnIndexOrThrow(_stmt, "source_exposure_confidence")
                val _columnIndexOfAnalysisConfidence: Int = getColumnIndexOrThrow(_stmt, "analysis_confidence")
                val _columnIndexOfClassificationKey: Int = getColumnIndexOrThrow(_stmt, "classification_key")
                val _columnIndexOfInformationValueKey: Int = getColumnIndexOrThrow(_stmt, "information_value_key")
                val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
                val _columnIndexOfFactorKeys: Int = getColumnIndexOrThrow(_stmt, "factor_keys")
                val _columnIndexOfAnalyzerVersion: Int = getColumnIndexOrThrow(_stmt, "analyzer_version")
                val _columnIndexOfDatasetVersion: Int = getColumnIndexOrThrow(_stmt, "dataset_version")
                val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
                val _columnIndexOfUsedSemanticModel: Int = getColumnIndexOrThrow(_stmt, "used_semantic_model")
                val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
                val _columnIndexOfSourceHistoryVersion: Int = getColumnIndexOrThrow(_stmt, "source_history_version")
                val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
                // Declared without a value so that each branch below assigns it exactly once: an
                // entity when a row exists, otherwise null.
                val _result: CommonOccurrenceAnalysisEntity?
                if (_stmt.step()) {
                    // entry_id is read directly with no null check, matching the non-null bindText
                    // used when writing.
                    val _tmpEntryId: String
                    _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
                    // isNull is checked before getLong because SQLite returns 0 for a NULL integer
                    // column. Without the check, a missing score would become a score of 0.
                    val _tmpCommonOccurrenceScore: Int?
                    if (_stmt.isNull(_columnIndexOfCommonOccurrenceScore)) {
                        _tmpCommonOccurrenceScore = null
                    } else {
                        _tmpCommonOccurrenceScore = _stmt.getLong(_columnIndexOfCommonOccurrenceScore).toInt()
                    }
                    // getDouble returns 0.0 for NULL, so the isNull check is what keeps an absent
                    // score separate from a genuine 0.0. The other three nullable scores repeat
                    // this pattern.
                    val _tmpWordCommonnessScore: Double?
                    if (_stmt.isNull(_columnIndexOfWordCommonnessScore)) {
                        _tmpWordCommonnessScore = null
                    } else {
                        _tmpWordCommonnessScore = _stmt.getDouble(_columnIndexOfWordCommonnessScore)
                    }
                    // Confidence columns are written non-null, so they are read without a null
                    // check.
                    val _tmpWordCommonnessConfidence: Double
                    _tmpWordCommonnessConfidence = _stmt.getDouble(_columnIndexOfWordCommonnessConfidence)
                    val _tmpOpportunityScore: Double?
                    if (_stmt.isNull(_columnIndexOfOpportunityScore)) {
                        _tmpOpportunityScore = null
                    } else {
                        _tmpOpportunityScore = _stmt.getDouble(_columnIndexOfOpportunityScore)
                    }
                    val _tmpOpportunityConfidence: Double
                    _tmpOpportunityConfidence = _stmt.getDouble(_columnIndexOfOpportunityConfidence)
                    val _tmpSemanticDependenceScore: Double?
                    if (_stmt.isNull(_columnIndexOfSemanticDependenceScore)) {
                        _tmpSemanticDependenceScore = null
                    } else {
                        _tmpSemanticDependenceScore = _stmt.getDouble(_columnIndexOfSemanticDependenceScore)
                    }
                    val _tmpSemanticDependenceConfidence: Double
                    _tmpSemanticDependenceConfidence = _stmt.getDouble(_columnIndexOfSemanticDependenceConfidence)
                    val _tmpSourceExposureScore: Double?
                    if (_stmt.isNull(_columnIndexOfSourceExposureScore)) {
                        _tmpSourceExposureScore = null
                    } else {
                        _tmpSourceExposureScore = _stmt.getDouble(_columnIndexOfSourceExposureScore)
                    }
                    val _tmpSourceExposureConfidence: Double
                    _tmpSourceExposureConfidence = _stmt.getDouble(_columnIndexOfSourceExposureConfidence)
                    // The overall confidence is read directly, like the per-factor confidences.
                    val _tmpAnalysisConfidence: Double
                    _tmpAnalysisConfidence = _stmt.getDouble(_columnIndexOfAnalysisConfidence)
                    val _tmpClassificationKey: String
                    _tmpClassificationKey = _stmt.getText(_columnIndexOfClassificationKey)
                    val _tmpInformationValueKey: String
                    _tmpInformationValueKey = _stmt.getText(_columnIndexOfInformationValueKey)
                    val _tmpExplanation: String
                    _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
                    val _tmpFactorKeys: String
                    _tmpFactorKeys = _stmt.getText(_columnIndexOfFactorKeys)
                    // analyzer_version was stored from an Int, so toInt returns the original
                    // value. For example, 3L becomes 3.
                    val _tmpAnalyzerVersion: Int
                    _tmpAnalyzerVersion = _stmt.getLong(_columnIndexOfAnalyzerVersion).toInt()
                    val _tmpDatasetVersion: String
                    _tmpDatasetVersion = _stmt.getText(_columnIndexOfDatasetVersion)
                    // model_version is the one nullable text column. It is checked with isNull so
                    // that an absent version comes back as null.
                    val _tmpModelVersion: String?
                    if (_stmt.isNull(_columnIndexOfModelVersion)) {
                        _tmpModelVersion = null
                    } else {
                        _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion)
                    }
                    // used_semantic_model is read as an integer and compared with 0. A stored 1
                    // gives true, 0 gives false, and any other nonzero value, such as 2, also
                    // gives true.
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfUsedSemanticModel).toInt()
                    val _tmpUsedSemanticModel: Boolean
                    _tmpUsedSemanticModel = _tmp != 0
                    val _tmpFingerprint: String
                    _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
                    val _tmpSourceHistoryVersion: String
                    _tmpSourceHistoryVersion = _stmt.getText(_columnIndexOfSourceHistoryVersion)
                    // The timestamp is read as a full Long and is never narrowed.
                    val _tmpAnalyzedAtEpochMs: Long
                    _tmpAnalyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs)
                    // Arguments are passed by position and must follow the entity constructor's
                    // parameter order. Swapping two values of the same type, such as two
                    // confidences, would still compile but would put the data in the wrong fields.
                    _result = CommonOccurrenceAnalysisEntity(_tmpEntryId,_tmpCommonOccurrenceScore,_tmpWordCommonnessScore,_tmpWordCommonnessConfidence,_tmpOpportunityScore,_tmpOpportunityConfidence,_tmpSemanticDependenceScore,_tmpSemanticDependenceConfidence,_tmpSourceExposureScore,_tmpSourceExposureConfidence,_tmpAnalysisConfidence,_tmpClassificationKey,_tmpInformationValueKey,_tmpExplanation,_tmpFactorKeys,_tmpAnalyzerVersion,_tmpDatasetVersion,_tmpModelVersion,_tmpUsedSemanticModel,_tmpFingerprint,_tmpSourceHistoryVersion,_tmpAnalyzedAtEpochMs)
                } else {
                    // No row matched, so the Flow emits null rather than throwing.
                    _result = null
                }
                // The value returned from the block becomes the Flow's next emission. It is
                // returned before finally closes the statement.
                return@createFlow _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A Flow of every row, queried again after any write to the table. An empty table yields an
     * empty list, never null.
     */
    public override fun observeAll(): Flow<List<CommonOccurrenceAnalysisEntity>> {
        // trimMargin removes everything up to and including each leading '|' and drops the blank
        // first and last lines. That leaves the SELECT and ORDER BY lines with their inner spaces,
        // which SQLite ignores.
        val _sql: String = """
        |
        |        SELECT * FROM common_occurrence_analyses
        |        ORDER BY analyzed_at_epoch_ms DESC, entry_id ASC
        |        
        """.trimMargin()
        // This uses the same single-table watch list as observeByEntryId, so any write to the
        // table makes the whole list run again.
        return createFlow(db, false, arrayOf("common_occurrence_analyses")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // This is the same name-based lookup as the single-row reads, done once for the
                // whole result set rather than once per row.
                val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
                val _columnIndexOfCommonOccurrenceScore: Int = getColumnIndexOrThrow(_stmt, "common_occurrence_score")
                val _columnIndexOfWordCommonnessScore: Int = getColumnIndexOrThrow(_stmt, "word_commonness_score")
                val _columnIndexOfWordCommonnessConfidence: Int = getColumnIndexOrThrow(_stmt, "word_commonness_confidence")
                val _columnIndexOfOpportunityScore: Int = getColumnIndexOrThrow(_stmt, "opportunity_score")
                val _columnIndexOfOpportunityConfidence: Int = getColumnIndexOrThrow(_stmt, "opportunity_confidence")
                val _columnIndexOfSemanticDependenceScore: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_score")
                val _columnIndexOfSemanticDependenceConfidence: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_confidence")
                val _columnIndexOfSourceExposureScore: Int = getColumnIndexOrThrow(_stmt, "source_exposure_score")
                val _columnIndexOfSourceExposureConfidence: Int = getColumnIndexOrThrow(_stmt, "source_exposure_confidence")
                val _columnIndexOfAnalysisConfidence: Int = getColumnIndexOrThrow(_stmt, "analysis_confidence")
                val _columnIndexOfClassificationKey: Int = getColumnIndexOrThrow(_stmt, "classification_key")
                val _columnIndexOfInformationValueKey: Int = getColumnIndexOrThrow(_stmt, "information_value_key")
                val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
                val _columnIndexOfFactorKeys: Int = getColumnIndexOrThrow(_stmt, "factor_keys")
                val _columnIndexOfAnalyzerVersion: Int = getColumnIndexOrThrow(_stmt, "analyzer_version")
                val _columnIndexOfDatasetVersion: Int = getColumnIndexOrThrow(_stmt, "dataset_version")
                val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
                val _columnIndexOfUsedSemanticModel: Int = getColumnIndexOrThrow(_stmt, "used_semantic_model")
                val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
                val _columnIndexOfSourceHistoryVersion: Int = getColumnIndexOrThrow(_stmt, "source_history_version")
                val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
                // The list is filled completely before it is returned, so a collector gets a full
                // snapshot of the table, never a partial one.
                val _result: MutableList<CommonOccurrenceAnalysisEntity> = mutableListOf()
                // Steps through rows until none remain, so the list has one entry per row. The
                // order comes from the SQL: newest analyzed_at_epoch_ms first, with ties broken by
                // entry_id ascending. For rows (b, 200), (a, 200) and (c, 100), the list is a, b,
                // c.
                while (_stmt.step()) {
                    val _item: CommonOccurrenceAnalysisEntity
                    val _tmpEntryId: String
                    _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
                    // Nullable integer score, checked with isNull before getLong as in the
                    // single-row mapping.
                    val _tmpCommonOccurrenceScore: Int?
                    if (_stmt.isNull(_columnIndexOfCommonOccurrenceScore)) {
                        _tmpCommonOccurrenceScore = null
                    } else {
                        _tmpCommonOccurrenceScore = _stmt.getLong(_columnIndexOfCommonOccurrenceScore).toInt()
                    }
                    // Each of the four nullable double scores is checked with isNull before
                    // getDouble, so NULL stays null.
                    val _tmpWordCommonnessScore: Double?
                    if (_stmt.isNull(_columnIndexOfWordCommonnessScore)) {
                        _tmpWordCommonnessScore = null
                    } else {
                        _tmpWordCommonnessScore = _stmt.getDouble(_columnIndexOfWordCommonnessScore)
                    }
                    val _tmpWordCommonnessConfidence: Double
                    _tmpWordCommonnessConfidence = _stmt.getDouble(_columnIndexOfWordCommonnessConfidence)
                    val _tmpOpportunityScore: Double?
                    if (_stmt.isNull(_columnIndexOfOpportunityScore)) {
                        _tmpOpportunityScore = null
                    } else {
                        _tmpOpportunityScore = _stmt.getDouble(_columnIndexOfOpportunityScore)
                    }
                    val _tmpOpportunityConfidence: Double
                    _tmpOpportunityConfidence = _stmt.getDouble(_columnIndexOfOpportunityConfidence)
                    val _tmpSemanticDependenceScore: Double?
                    if (_stmt.isNull(_columnIndexOfSemanticDependenceScore)) {
                        _tmpSemanticDependenceScore = null
                    } else {
                        _tmpSemanticDependenceScore = _stmt.getDouble(_columnIndexOfSemanticDependenceScore)
                    }
                    val _tmpSemanticDependenceConfidence: Double
                    _tmpSemanticDependenceConfidence = _stmt.getDouble(_columnIndexOfSemanticDependenceConfidence)
                    val _tmpSourceExposureScore: Double?
                    if (_stmt.isNull(_columnIndexOfSourceExposureScore)) {
                        _tmpSourceExposureScore = null
                    } else {
                        _tmpSourceExposureScore = _stmt.getDouble(_columnIndexOfSourceExposureScore)
                    }
                    val _tmpSourceExposureConfidence: Double
                    _tmpSourceExposureConfidence = _stmt.getDouble(_columnIndexOfSourceExposureConfidence)
                    val _tmpAnalysisConfidence: Double
                    _tmpAnalysisConfidence = _stmt.getDouble(_columnIndexOfAnalysisConfidence)
                    val _tmpClassificationKey: String
                    _tmpClassificationKey = _stmt.getText(_columnIndexOfClassificationKey)
                    val _tmpInformationValueKey: String
                    _tmpInformationValueKey = _stmt.getText(_columnIndexOfInformationValueKey)
                    val _tmpExplanation: String
                    _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
                    val _tmpFactorKeys: String
                    _tmpFactorKeys = _stmt.getText(_columnIndexOfFactorKeys)
                    val _tmpAnalyzerVersion: Int
                    _tmpAnalyzerVersion = _stmt.getLong(_columnIndexOfAnalyzerVersion).toInt()
                    val _tmpDatasetVersion: String
                    _tmpDatasetVersion = _stmt.getText(_columnIndexOfDatasetVersion)
                    val _tmpModelVersion: String?
                    if (_stmt.isNull(_columnIndexOfModelVersion)) {
                        _tmpModelVersion = null
                    } else {
                        _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion)
                    }
                    // The boolean comes from an integer compared with 0, so any nonzero stored
                    // value reads as true.
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfUsedSemanticModel).toInt()
                    val _tmpUsedSemanticModel: Boolean
                    _tmpUsedSemanticModel = _tmp != 0
                    val _tmpFingerprint: String
                    _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
                    val _tmpSourceHistoryVersion: String
                    _tmpSourceHistoryVersion = _stmt.getText(_columnIndexOfSourceHistoryVersion)
                    val _tmpAnalyzedAtEpochMs: Long
                    _tmpAnalyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs)
                    // The constructor argument order must match the entity exactly. The same list
                    // appears in all four read methods, so any change to the entity needs the same
                    // change in each of them.
                    _item = CommonOccurrenceAnalysisEntity(_tmpEntryId,_tmpCommonOccurrenceScore,_tmpWordCommonnessScore,_tmpWordCommonnessConfidence,_tmpOpportunityScore,_tmpOpportunityConfidence,_tmpSemanticDependenceScore,_tmpSemanticDependenceConfidence,_tmpSourceExposureScore,_tmpSourceExposureConfidence,_tmpAnalysisConfidence,_tmpClassificationKey,_tmpInformationValueKey,_tmpExplanation,_tmpFactorKeys,_tmpAnalyzerVersion,_tmpDatasetVersion,_tmpModelVersion,_tmpUsedSemanticModel,_tmpFingerprint,_tmpSourceHistoryVersion,_tmpAnalyzedAtEpochMs)
                    // Rows are added in the order the cursor returns them, so the list keeps the
                    // ORDER BY result.
                    _result.add(_item)
                }
                // The finished list is emitted as one value. The finally block then closes the
                // statement before the next query run.
                return@createFlow _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A one-time read. It returns null when no row matches, and otherwise maps the first row
     * exactly as observeByEntryId does.
     */
    public override suspend fun getByEntryId(entryId: String): CommonOccurrenceAnalysisEntity? {
        val _sql: String = "SELECT * FROM common_occurrence_analyses WHERE entry_id = ?"
        // The true and false arguments request a read-only connection with no transaction, since
        // the block only runs a SELECT.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The argument is bound at index 1 before any stepping, since SQLite needs
                // parameters bound before the first step.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, entryId)
                // A missing column makes this lookup throw, which aborts the read before any row
                // is mapped.
                val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
                val _columnIndexOfCommonOccurrenceScore: Int = getColumnIndexOrThrow(_stmt, "common_occurrence_score")
                val _columnIndexOfWordCommonnessScore: Int = getColumnIndexOrThrow(_stmt, "word_commonness_score")
                val _columnIndexOfWordCommonnessConfidence: Int = getColumnIndexOrThrow(_stmt, "word_commonness_confidence")
                val _columnIndexOfOpportunityScore: Int = getColumnIndexOrThrow(_stmt, "opportunity_score")
                val _columnIndexOfOpportunityConfidence: Int = getColumnIndexOrThrow(_stmt, "opportunity_confidence")
                val _columnIndexOfSemanticDependenceScore: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_score")
                val _columnIndexOfSemanticDependenceConfidence: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_confidence")
                val _columnIndexOfSourceExposureScore: Int = getColumnIndexOrThrow(_stmt, "source_exposure_score")
                val _columnIndexOfSourceExposureConfidence: Int = getColumnIndexOrThrow(_stmt, "source_exposure_confidence")
                val _columnIndexOfAnalysisConfidence: Int = getColumnIndexOrThrow(_stmt, "analysis_confidence")
                val _columnIndexOfClassificationKey: Int = getColumnIndexOrThrow(_stmt, "classification_key")
                val _columnIndexOfInformationValueKey: Int = getColumnIndexOrThrow(_stmt, "information_value_key")
                val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
                val _columnIndexOfFactorKeys: Int = getColumnIndexOrThrow(_stmt, "factor_keys")
                val _columnIndexOfAnalyzerVersion: Int = getColumnIndexOrThrow(_stmt, "analyzer_version")
                val _columnIndexOfDatasetVersion: Int = getColumnIndexOrThrow(_stmt, "dataset_version")
                val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
                val _columnIndexOfUsedSemanticModel: Int = getColumnIndexOrThrow(_stmt, "used_semantic_model")
                val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
                val _columnIndexOfSourceHistoryVersion: Int = getColumnIndexOrThrow(_stmt, "source_history_version")
                val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
                // Only one step is taken. If several rows shared an entry_id, only the first would
                // be returned.
                val _result: CommonOccurrenceAnalysisEntity?
                if (_stmt.step()) {
                    val _tmpEntryId: String
                    _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
                    // This is the same NULL-to-null handling as the Flow version, so both reads
                    // return the same entity for the same row.
                    val _tmpCommonOccurrenceScore: Int?
                    if (_stmt.isNull(_columnIndexOfCommonOccurrenceScore)) {
                        _tmpCommonOccurrenceScore = null
                    } else {
                        _tmpCommonOccurrenceScore = _stmt.getLong(_columnIndexOfCommonOccurrenceScore).toInt()
                    }
                    val _tmpWordCommonnessScore: Double?
                    if (_stmt.isNull(_columnIndexOfWordCommonnessScore)) {
                        _tmpWordCommonnessScore = null
                    } else {
                        _tmpWordCommonnessScore = _stmt.getDouble(_columnIndexOfWordCommonnessScore)
                    }
                    val _tmpWordCommonnessConfidence: Double
                    _tmpWordCommonnessConfidence = _stmt.getDouble(_columnIndexOfWordCommonnessConfidence)
                    val _tmpOpportunityScore: Double?
                    if (_stmt.isNull(_columnIndexOfOpportunityScore)) {
                        _tmpOpportunityScore = null
                    } else {
                        _tmpOpportunityScore = _stmt.getDouble(_columnIndexOfOpportunityScore)
                    }
                    val _tmpOpportunityConfidence: Double
                    _tmpOpportunityConfidence = _stmt.getDouble(_columnIndexOfOpportunityConfidence)
                    val _tmpSemanticDependenceScore: Double?
                    if (_stmt.isNull(_columnIndexOfSemanticDependenceScore)) {
                        _tmpSemanticDependenceScore = null
                    } else {
                        _tmpSemanticDependenceScore = _stmt.getDouble(_columnIndexOfSemanticDependenceScore)
                    }
                    val _tmpSemanticDependenceConfidence: Double
                    _tmpSemanticDependenceConfidence = _stmt.getDouble(_columnIndexOfSemanticDependenceConfidence)
                    val _tmpSourceExposureScore: Double?
                    if (_stmt.isNull(_columnIndexOfSourceExposureScore)) {
                        _tmpSourceExposureScore = null
                    } else {
                        _tmpSourceExposureScore = _stmt.getDouble(_columnIndexOfSourceExposureScore)
                    }
                    val _tmpSourceExposureConfidence: Double
                    _tmpSourceExposureConfidence = _stmt.getDouble(_columnIndexOfSourceExposureConfidence)
                    val _tmpAnalysisConfidence: Double
                    _tmpAnalysisConfidence = _stmt.getDouble(_columnIndexOfAnalysisConfidence)
                    val _tmpClassificationKey: String
                    _tmpClassificationKey = _stmt.getText(_columnIndexOfClassificationKey)
                    val _tmpInformationValueKey: String
                    _tmpInformationValueKey = _stmt.getText(_columnIndexOfInformationValueKey)
                    val _tmpExplanation: String
                    _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
                    val _tmpFactorKeys: String
                    _tmpFactorKeys = _stmt.getText(_columnIndexOfFactorKeys)
                    val _tmpAnalyzerVersion: Int
                    _tmpAnalyzerVersion = _stmt.getLong(_columnIndexOfAnalyzerVersion).toInt()
                    val _tmpDatasetVersion: String
                    _tmpDatasetVersion = _stmt.getText(_columnIndexOfDatasetVersion)
                    val _tmpModelVersion: String?
                    if (_stmt.isNull(_columnIndexOfModelVersion)) {
                        _tmpModelVersion = null
                    } else {
                        _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion)
                    }
                    // A stored 1 gives true and 0 gives false. Any other integer is also treated
                    // as true.
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfUsedSemanticModel).toInt()
                    val _tmpUsedSemanticModel: Boolean
                    _tmpUsedSemanticModel = _tmp != 0
                    val _tmpFingerprint: String
                    _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
                    val _tmpSourceHistoryVersion: String
                    _tmpSourceHistoryVersion = _stmt.getText(_columnIndexOfSourceHistoryVersion)
                    val _tmpAnalyzedAtEpochMs: Long
                    _tmpAnalyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs)
                    // Builds the entity from the 22 values, in the same order as the bind step
                    // writes them.
                    _result = CommonOccurrenceAnalysisEntity(_tmpEntryId,_tmpCommonOccurrenceScore,_tmpWordCommonnessScore,_tmpWordCommonnessConfidence,_tmpOpportunityScore,_tmpOpportunityConfidence,_tmpSemanticDependenceScore,_tmpSemanticDependenceConfidence,_tmpSourceExposureScore,_tmpSourceExposureConfidence,_tmpAnalysisConfidence,_tmpClassificationKey,_tmpInformationValueKey,_tmpExplanation,_tmpFactorKeys,_tmpAnalyzerVersion,_tmpDatasetVersion,_tmpModelVersion,_tmpUsedSemanticModel,_tmpFingerprint,_tmpSourceHistoryVersion,_tmpAnalyzedAtEpochMs)
                } else {
                    // Reached when step() finds no row, so the caller gets null for an unknown
                    // entryId.
                    _result = null
                }
                // return@performSuspending leaves only the lambda. The value becomes
                // getByEntryId's result after finally has closed the statement.
                return@performSuspending _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A one-time counterpart to observeAll, with the same SQL and row order, returning an empty
     * list for an empty table.
     */
    public override suspend fun getAll(): List<CommonOccurrenceAnalysisEntity> {
        // The margin is trimmed the same way as in observeAll, so both queries send identical SQL
        // text.
        val _sql: String = """
        |
        |        SELECT * FROM common_occurrence_analyses
        |        ORDER BY analyzed_at_epoch_ms DESC, entry_id ASC
        |        
        """.trimMargin()
        // A read-only connection with no transaction, matching getByEntryId.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
                val _columnIndexOfCommonOccurrenceScore: Int = getColumnIndexOrThrow(_stmt, "common_occurrence_score")
                val _columnIndexOfWordCommonnessScore: Int = getColumnIndexOrThrow(_stmt, "word_commonness_score")
                val _columnIndexOfWordCommonnessConfidence: Int = getColumnIndexOrThrow(_stmt, "word_commonness_confidence")
                val _columnIndexOfOpportunityScore: Int = getColumnIndexOrThrow(_stmt, "opportunity_score")
                val _columnIndexOfOpportunityConfidence: Int = getColumnIndexOrThrow(_stmt, "opportunity_confidence")
                val _columnIndexOfSemanticDependenceScore: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_score")
                val _columnIndexOfSemanticDependenceConfidence: Int = getColumnIndexOrThrow(_stmt, "semantic_dependence_confidence")
                val _columnIndexOfSourceExposureScore: Int = getColumnIndexOrThrow(_stmt, "source_exposure_score")
                val _columnIndexOfSourceExposureConfidence: Int = getColumnIndexOrThrow(_stmt, "source_exposure_confidence")
                val _columnIndexOfAnalysisConfidence: Int = getColumnIndexOrThrow(_stmt, "analysis_confidence")
                val _columnIndexOfClassificationKey: Int = getColumnIndexOrThrow(_stmt, "classification_key")
                val _columnIndexOfInformationValueKey: Int = getColumnIndexOrThrow(_stmt, "information_value_key")
                val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
                val _columnIndexOfFactorKeys: Int = getColumnIndexOrThrow(_stmt, "factor_keys")
                val _columnIndexOfAnalyzerVersion: Int = getColumnIndexOrThrow(_stmt, "analyzer_version")
                val _columnIndexOfDatasetVersion: Int = getColumnIndexOrThrow(_stmt, "dataset_version")
                val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
                val _columnIndexOfUsedSemanticModel: Int = getColumnIndexOrThrow(_stmt, "used_semantic_model")
                val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
                val _columnIndexOfSourceHistoryVersion: Int = getColumnIndexOrThrow(_stmt, "source_history_version")
                val _columnIndexOfAnalyzedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "analyzed_at_epoch_ms")
                // A new list is created on each call, so callers never share a list between calls.
                val _result: MutableList<CommonOccurrenceAnalysisEntity> = mutableListOf()
                // Each step advances one row. The loop ends when step() returns false after the
                // last row.
                while (_stmt.step()) {
                    val _item: CommonOccurrenceAnalysisEntity
                    val _tmpEntryId: String
                    _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
                    val _tmpCommonOccurrenceScore: Int?
                    if (_stmt.isNull(_columnIndexOfCommonOccurrenceScore)) {
                        _tmpCommonOccurrenceScore = null
                    } else {
                        _tmpCommonOccurrenceScore = _stmt.getLong(_columnIndexOfCommonOccurrenceScore).toInt()
                    }
                    val _tmpWordCommonnessScore: Double?
                    if (_stmt.isNull(_columnIndexOfWordCommonnessScore)) {
                        _tmpWordCommonnessScore = null
                    } else {
                        _tmpWordCommonnessScore = _stmt.getDouble(_columnIndexOfWordCommonnessScore)
                    }
                    val _tmpWordCommonnessConfidence: Double
                    _tmpWordCommonnessConfidence = _stmt.getDouble(_columnIndexOfWordCommonnessConfidence)
                    val _tmpOpportunityScore: Double?
                    if (_stmt.isNull(_columnIndexOfOpportunityScore)) {
                        _tmpOpportunityScore = null
                    } else {
                        _tmpOpportunityScore = _stmt.getDouble(_columnIndexOfOpportunityScore)
                    }
                    val _tmpOpportunityConfidence: Double
                    _tmpOpportunityConfidence = _stmt.getDouble(_columnIndexOfOpportunityConfidence)
                    val _tmpSemanticDependenceScore: Double?
                    if (_stmt.isNull(_columnIndexOfSemanticDependenceScore)) {
                        _tmpSemanticDependenceScore = null
                    } else {
                        _tmpSemanticDependenceScore = _stmt.getDouble(_columnIndexOfSemanticDependenceScore)
                    }
                    val _tmpSemanticDependenceConfidence: Double
                    _tmpSemanticDependenceConfidence = _stmt.getDouble(_columnIndexOfSemanticDependenceConfidence)
                    val _tmpSourceExposureScore: Double?
                    if (_stmt.isNull(_columnIndexOfSourceExposureScore)) {
                        _tmpSourceExposureScore = null
                    } else {
                        _tmpSourceExposureScore = _stmt.getDouble(_columnIndexOfSourceExposureScore)
                    }
                    val _tmpSourceExposureConfidence: Double
                    _tmpSourceExposureConfidence = _stmt.getDouble(_columnIndexOfSourceExposureConfidence)
                    val _tmpAnalysisConfidence: Double
                    _tmpAnalysisConfidence = _stmt.getDouble(_columnIndexOfAnalysisConfidence)
                    val _tmpClassificationKey: String
                    _tmpClassificationKey = _stmt.getText(_columnIndexOfClassificationKey)
                    val _tmpInformationValueKey: String
                    _tmpInformationValueKey = _stmt.getText(_columnIndexOfInformationValueKey)
                    val _tmpExplanation: String
                    _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
                    val _tmpFactorKeys: String
                    _tmpFactorKeys = _stmt.getText(_columnIndexOfFactorKeys)
                    val _tmpAnalyzerVersion: Int
                    _tmpAnalyzerVersion = _stmt.getLong(_columnIndexOfAnalyzerVersion).toInt()
                    val _tmpDatasetVersion: String
                    _tmpDatasetVersion = _stmt.getText(_columnIndexOfDatasetVersion)
                    val _tmpModelVersion: String?
                    if (_stmt.isNull(_columnIndexOfModelVersion)) {
                        _tmpModelVersion = null
                    } else {
                        _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion)
                    }
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfUsedSemanticModel).toInt()
                    val _tmpUsedSemanticModel: Boolean
                    _tmpUsedSemanticModel = _tmp != 0
                    val _tmpFingerprint: String
                    _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
                    val _tmpSourceHistoryVersion: String
                    _tmpSourceHistoryVersion = _stmt.getText(_columnIndexOfSourceHistoryVersion)
                    val _tmpAnalyzedAtEpochMs: Long
                    _tmpAnalyzedAtEpochMs = _stmt.getLong(_columnIndexOfAnalyzedAtEpochMs)
                    // The same 22-argument construction as the other reads. Keep all four in line
                    // when changing the entity.
                    _item = CommonOccurrenceAnalysisEntity(_tmpEntryId,_tmpCommonOccurrenceScore,_tmpWordCommonnessScore,_tmpWordCommonnessConfidence,_tmpOpportunityScore,_tmpOpportunityConfidence,_tmpSemanticDependenceScore,_tmpSemanticDependenceConfidence,_tmpSourceExposureScore,_tmpSourceExposureConfidence,_tmpAnalysisConfidence,_tmpClassificationKey,_tmpInformationValueKey,_tmpExplanation,_tmpFactorKeys,_tmpAnalyzerVersion,_tmpDatasetVersion,_tmpModelVersion,_tmpUsedSemanticModel,_tmpFingerprint,_tmpSourceHistoryVersion,_tmpAnalyzedAtEpochMs)
                    // Adding rows in cursor order keeps the sort from the ORDER BY clause.
                    _result.add(_item)
                }
                // The list is complete by the time it is returned, and finally closes the
                // statement right after.
                return@performSuspending _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports the type converter classes this DAO needs. The list is empty because every column
     * maps to a built-in type and the boolean is converted inline.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
