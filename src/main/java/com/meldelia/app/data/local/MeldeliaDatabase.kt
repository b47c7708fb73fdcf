/*
 * Declares the Room database, with one abstract accessor per DAO, and the chain of schema
 * migrations from version 1 up to 12. Each Migration object covers exactly one version step, so
 * Room can upgrade an older file by running consecutive steps in order, each issuing raw SQL on
 * the SupportSQLiteDatabase it is handed. Larger steps delegate to private create helpers in the
 * companion. These rely on IF NOT EXISTS and a column probe, so the custom-source helper can be
 * reached twice on one upgrade path without failing. Foreign keys tie most feature tables to
 * synchronicity_entries, and the billing tables chain purchases to entitlements to reports.
 */
package com.meldelia.app.data.local

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Abstract because Room's generated subclass supplies the open database and the implementation
 * behind each DAO accessor below.
 */
abstract class MeldeliaDatabase : RoomDatabase() {
    abstract fun entryDao(): EntryDao

    abstract fun analysisCheckpointDao(): AnalysisCheckpointDao

    abstract fun commonOccurrenceAnalysisDao(): CommonOccurrenceAnalysisDao

    abstract fun semanticAnalysisDao(): SemanticAnalysisDao

    abstract fun dataSpotlightDao(): DataSpotlightDao

    abstract fun billingDao(): BillingDao

    abstract fun analysisReportDao(): AnalysisReportDao

    abstract fun dreamOverrideDao(): DreamOverrideDao

    abstract fun dreamInterpretationDao(): DreamInterpretationDao

    /**
     * The migrations are public vals so they can be handed to the database builder, while the
     * schema helpers stay private to this companion.
     */
    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite rejects adding a NOT NULL column without a non-null default; the default
                // also backfills every existing entry with 'other'.
                db.execSQL("ALTER TABLE synchronicity_entries ADD COLUMN matching_type_key TEXT NOT NULL DEFAULT 'other'")
                // The index name follows Room's index_<table>_<column> pattern, so schema
                // validation after migration finds the index it expects.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_synchronicity_entries_matching_type_key ON synchronicity_entries (matching_type_key)")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS custom_event_types (normalized_key TEXT NOT NULL, display_name TEXT NOT NULL, PRIMARY KEY(normalized_key))")
                // Both new columns are nullable, so existing entries receive NULL and need no
                // backfill.
                db.execSQL("ALTER TABLE synchronicity_entries ADD COLUMN trigger_custom_type TEXT")
                db.execSQL("ALTER TABLE synchronicity_entries ADD COLUMN matching_custom_type TEXT")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Only robustness_score is nullable; every other metric must be present when a
                // checkpoint row is written.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS analysis_discovery_checkpoints (" +
                        "pattern_id TEXT NOT NULL, " +
                        "pattern_key TEXT NOT NULL, " +
                        "pattern_type_key TEXT NOT NULL, " +
                        "discovered_at_epoch_ms INTEGER NOT NULL, " +
                        "training_entry_count INTEGER NOT NULL, " +
                        "source_version TEXT NOT NULL, " +
                        "observed_count INTEGER NOT NULL, " +
                        "expected_count REAL NOT NULL, " +
                        "lift REAL NOT NULL, " +
                        "effect_size REAL NOT NULL, " +
                        "adjusted_probability REAL NOT NULL, " +
                        "robustness_score REAL, " +
                        "recurrence_span_days INTEGER NOT NULL, " +
                        "PRIMARY KEY(pattern_id))"
                )
                // The unique index allows at most one checkpoint per pattern_key, even though
                // pattern_id is the primary key; inserting a second row with the same key violates
                // the constraint.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_analysis_discovery_checkpoints_pattern_key " +
                        "ON analysis_discovery_checkpoints (pattern_key)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_analysis_discovery_checkpoints_discovered_at_epoch_ms " +
                        "ON analysis_discovery_checkpoints (discovered_at_epoch_ms)"
                )
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The 4 to 5 and 5 to 6 steps both run this helper; it tolerates repetition, so a
                // database going from 4 to 6 gets custom_source added once and skipped the second
                // time.
                createCustomSourceSchema(db)
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Repeated here so that a database arriving at version 5 without the custom-source
                // schema still ends up with it before the common-occurrence table is added.
                createCustomSourceSchema(db)
                createCommonOccurrenceSchema(db)
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The drop is needed because the CREATE below uses IF NOT EXISTS and would
                // otherwise keep the old table with its used_local_model column; any stored
                // analyses are discarded.
                db.execSQL("DROP TABLE IF EXISTS common_occurrence_analyses")
                // Same table layout as in the 5 to 6 step, except that the boolean model flag is
                // named used_semantic_model instead of the default.
                createCommonOccurrenceSchema(db, usedModelColumn = "used_semantic_model")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createSemanticAnalysisSchema(db)
            }
        }

        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createDataSpotlightSchema(db)
            }
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createBillingSchema(db)
            }
        }

        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite key allows one stored decision per feature per entry, and the
                // cascade removes overrides together with their entry.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS dream_feature_overrides (" +
                        "entry_id TEXT NOT NULL, " +
                        "feature_key TEXT NOT NULL, " +
                        "content_fingerprint TEXT NOT NULL, " +
                        "decision_key TEXT NOT NULL, " +
                        "PRIMARY KEY(entry_id, feature_key), " +
                        "FOREIGN KEY(entry_id) REFERENCES synchronicity_entries(id) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE)"
                )
            }
        }

        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // refined_from_id is nullable and has no foreign key, so deleting the analysis it
                // names leaves the value in place; entry_id cascades on entry deletion.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS dream_ai_analyses (
                        id TEXT NOT NULL PRIMARY KEY, entry_id TEXT NOT NULL, schema_version INTEGER NOT NULL,
                        request_json TEXT NOT NULL, response_json TEXT NOT NULL, generated_at_epoch_ms INTEGER NOT NULL,
                        refined_from_id TEXT,
                        FOREIGN KEY(entry_id) REFERENCES synchronicity_entries(id) ON UPDATE NO ACTION ON DELETE CASCADE)
                    """.trimIndent()
                )
                // Indexes the cascading child column so deleting an entry can find its analyses
                // without scanning the table.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dream_ai_analyses_entry_id ON dream_ai_analyses(entry_id)")
                // entry_id is the primary key, so each entry has at most one notes row.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS dream_ai_user_notes (
                        entry_id TEXT NOT NULL PRIMARY KEY, reflection_question TEXT, reflection_answer TEXT,
                        takeaway TEXT NOT NULL, feedback_json TEXT NOT NULL, updated_at_epoch_ms INTEGER NOT NULL,
                        FOREIGN KEY(entry_id) REFERENCES synchronicity_entries(id) ON UPDATE NO ACTION ON DELETE CASCADE)
                    """.trimIndent()
                )
                // This table has no foreign key to entries, so its rows are unaffected when
                // entries are deleted.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS dream_personal_associations (
                        id TEXT NOT NULL PRIMARY KEY, subject TEXT NOT NULL, association TEXT NOT NULL,
                        updated_at_epoch_ms INTEGER NOT NULL)
                    """.trimIndent()
                )
            }
        }

        /**
         * Idempotent: the table uses IF NOT EXISTS and the column is added only when absent,
         * because ALTER TABLE ADD COLUMN fails on a column that already exists.
         */
        private fun createCustomSourceSchema(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS custom_sources (" +
                    "normalized_key TEXT NOT NULL, " +
                    "display_name TEXT NOT NULL, " +
                    "PRIMARY KEY(normalized_key))"
            )
            // For example, after 4 to 5 has added custom_source, the 5 to 6 run finds the column
            // and skips the ALTER.
            if (!hasColumn(db, "synchronicity_entries", "custom_source")) {
                db.execSQL("ALTER TABLE synchronicity_entries ADD COLUMN custom_source TEXT")
            }
        }

        /**
         * usedModelColumn is interpolated straight into the DDL, and callers pass only fixed
         * names: used_local_model by default from 5 to 6, and used_semantic_model from 6 to 7.
         */
        private fun createCommonOccurrenceSchema(
            db: SupportSQLiteDatabase,
            usedModelColumn: String = "used_local_model"
        ) {
            // Each factor pairs a nullable score with a NOT NULL confidence, so a row can record a
            // confidence for a factor whose score is absent.
            db.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS common_occurrence_analyses (
                        entry_id TEXT NOT NULL,
                        common_occurrence_score INTEGER,
                        word_commonness_score REAL,
                        word_commonness_confidence REAL NOT NULL,
                        opportunity_score REAL,
                        opportunity_confidence REAL NOT NULL,
                        semantic_dependence_score REAL,
                        semantic_dependence_confidence REAL NOT NULL,
                        source_exposure_score REAL,
                        source_exposure_confidence REAL NOT NULL,
                        analysis_confidence REAL NOT NULL,
                        classification_key TEXT NOT NULL,
                        information_value_key TEXT NOT NULL,
                        explanation TEXT NOT NULL,
                        factor_keys TEXT NOT NULL,
                        analyzer_version INTEGER NOT NULL,
                        dataset_version TEXT NOT NULL,
                        model_version TEXT,
                        $usedModelColumn INTEGER NOT NULL,
                        fingerprint TEXT NOT NULL,
                        source_history_version TEXT NOT NULL,
                        analyzed_at_epoch_ms INTEGER NOT NULL,
                        PRIMARY KEY(entry_id),
                        FOREIGN KEY(entry_id) REFERENCES synchronicity_entries(id)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent()
            )
            // Indexing analyzed_at_epoch_ms supports lookups or ordering by analysis time without
            // a full scan.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_common_occurrence_analyses_analyzed_at_epoch_ms " +
                    "ON common_occurrence_analyses (analyzed_at_epoch_ms)"
            )
        }

        private fun createSemanticAnalysisSchema(db: SupportSQLiteDatabase) {
            // Only status, fingerprint and attempt bookkeeping are required, so a row can track
            // pending or failed attempts before any content, version or metric fields are filled
            // in.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS semantic_analyses (
                    entry_id TEXT NOT NULL,
                    status_key TEXT NOT NULL,
                    input_fingerprint TEXT NOT NULL,
                    content_json TEXT,
                    analysis_version TEXT,
                    prompt_version TEXT,
                    schema_version TEXT,
                    model TEXT,
                    analyzed_at_epoch_ms INTEGER,
                    match_strength INTEGER,
                    expectedness_key TEXT,
                    exposure_opportunity_key TEXT,
                    commonness_class_key TEXT,
                    metric_engine_version TEXT,
                    commonness_engine_version TEXT,
                    metric_calculated_at_epoch_ms INTEGER,
                    failure_key TEXT,
                    attempt_count INTEGER NOT NULL,
                    last_attempt_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(entry_id),
                    FOREIGN KEY(entry_id) REFERENCES synchronicity_entries(id)
                        ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            // Indexed so rows can be selected by status without scanning every analysis.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_semantic_analyses_status_key ON semantic_analyses (status_key)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_semantic_analyses_analyzed_at_epoch_ms " +
                    "ON semantic_analyses (analyzed_at_epoch_ms)"
            )
        }

        private fun createDataSpotlightSchema(db: SupportSQLiteDatabase) {
            // The primary key is singleton_id rather than the entry id, so the row is identified
            // independently of the entry it was generated from; it still cascades away when that
            // entry is deleted.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS data_spotlights (
                    singleton_id INTEGER NOT NULL,
                    source_entry_id TEXT NOT NULL,
                    status_key TEXT NOT NULL,
                    input_fingerprint TEXT NOT NULL,
                    statement TEXT,
                    model TEXT,
                    prompt_version TEXT,
                    schema_version TEXT,
                    generated_at_epoch_ms INTEGER,
                    failure_key TEXT,
                    attempt_count INTEGER NOT NULL,
                    last_attempt_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(singleton_id),
                    FOREIGN KEY(source_entry_id) REFERENCES synchronicity_entries(id)
                        ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            // Indexes the foreign-key column so that entry deletions can locate the dependent
            // spotlight through the index.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_data_spotlights_source_entry_id " +
                    "ON data_spotlights (source_entry_id)"
            )
        }

        /**
         * Creates three linked tables. Purchases are keyed by token, entitlements may reference a
         * purchase, and every report must reference an entitlement. Both foreign keys use NO
         * ACTION, so while foreign keys are enforced a referenced parent row cannot be deleted.
         */
        private fun createBillingSchema(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS billing_purchases (
                    purchase_token TEXT NOT NULL,
                    product_id TEXT NOT NULL,
                    purchase_time_epoch_ms INTEGER NOT NULL,
                    order_id TEXT,
                    purchase_state_key TEXT NOT NULL,
                    grant_status_key TEXT NOT NULL,
                    consumption_status_key TEXT NOT NULL,
                    consumption_attempt_count INTEGER NOT NULL,
                    last_consumption_attempt_epoch_ms INTEGER,
                    created_at_epoch_ms INTEGER NOT NULL,
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(purchase_token)
                )
                """.trimIndent()
            )
            // purchase_token is nullable, so an entitlement can exist without any purchase. The
            // granted, remaining and reserved quantities are stored as separate counters, each NOT
            // NULL.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS analysis_entitlements (
                    entitlement_id TEXT NOT NULL,
                    product_id TEXT NOT NULL,
                    grant_type_key TEXT NOT NULL,
                    purchase_token TEXT,
                    availability_status_key TEXT NOT NULL,
                    quantity_granted INTEGER NOT NULL,
                    quantity_remaining INTEGER NOT NULL,
                    quantity_reserved INTEGER NOT NULL,
                    created_at_epoch_ms INTEGER NOT NULL,
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(entitlement_id),
                    FOREIGN KEY(purchase_token) REFERENCES billing_purchases(purchase_token)
                        ON UPDATE NO ACTION ON DELETE NO ACTION
                )
                """.trimIndent()
            )
            // Indexed so entitlements can be selected by product without a full scan.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_analysis_entitlements_product_id " +
                    "ON analysis_entitlements (product_id)"
            )
            // The unique index ties each purchase token to at most one entitlement. SQLite treats
            // NULLs as distinct in unique indexes, so any number of token-less entitlements are
            // still allowed.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_analysis_entitlements_purchase_token " +
                    "ON analysis_entitlements (purchase_token)"
            )
            // entitlement_id is NOT NULL with a foreign key, so every report must point at an
            // existing entitlement when enforcement is on. Most result fields are nullable until a
            // run completes.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS analysis_reports (
                    report_id TEXT NOT NULL,
                    report_type_key TEXT NOT NULL,
                    status_key TEXT NOT NULL,
                    entitlement_id TEXT NOT NULL,
                    created_at_epoch_ms INTEGER NOT NULL,
                    started_at_epoch_ms INTEGER,
                    completed_at_epoch_ms INTEGER,
                    analysis_start_epoch_ms INTEGER NOT NULL,
                    analysis_end_epoch_ms INTEGER NOT NULL,
                    input_entry_count INTEGER NOT NULL,
                    input_fingerprint TEXT NOT NULL,
                    analysis_version TEXT NOT NULL,
                    discovery_version TEXT NOT NULL,
                    gemini_model TEXT,
                    summary TEXT,
                    content_schema_version TEXT NOT NULL,
                    structured_content_json TEXT,
                    provider_classification_json TEXT,
                    failure_key TEXT,
                    attempt_count INTEGER NOT NULL,
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(report_id),
                    FOREIGN KEY(entitlement_id) REFERENCES analysis_entitlements(entitlement_id)
                        ON UPDATE NO ACTION ON DELETE NO ACTION
                )
                """.trimIndent()
            )
            // Status, creation time and entitlement each get their own index; the last one also
            // serves foreign-key checks when entitlements change.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_analysis_reports_status_key ON analysis_reports (status_key)")
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_analysis_reports_created_at_epoch_ms " +
                    "ON analysis_reports (created_at_epoch_ms)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_analysis_reports_entitlement_id " +
                    "ON analysis_reports (entitlement_id)"
            )
        }

        private fun hasColumn(
            db: SupportSQLiteDatabase,
            table: String,
            column: String
        ): Boolean = db.query("PRAGMA table_info(`$table`)").use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            // The sequence yields column names until moveToNext fails; returning null then ends
            // it. The any call stops at the first exact match, so for example a request for
            // custom_source stops reading as soon as that name appears.
            generateSequence { if (cursor.moveToNext()) cursor.getString(nameIndex) else null }
                .any { it == column }
        }
    }
}
