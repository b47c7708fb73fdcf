/*
 * Describes the SQLite layout of a Room database, builds it on an empty file, checks a migrated
 * file against it, and supplies the DAO objects that run their queries through this database. Room
 * drives the work through the delegate from createOpenDelegate: createAllTables on an empty file,
 * onPreMigrate before migrations, onValidateSchema to compare each stored table with the expected
 * one, and onOpen to turn on foreign-key enforcement and start change tracking. Entries in
 * synchronicity_entries sit at the center, with eight tables cascading from them, while purchases,
 * entitlements and reports form a separate chain held together by NO ACTION keys. The same
 * eighteen table names recur in creation, dropping, validation, clearing and invalidation
 * tracking, so a schema change has to reach every one of those lists and the hashes given to the
 * delegate.
 */
package com.meldelia.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "ArrayInDataClass", "RedundantVisibilityModifier",
    "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
/**
 * This is the concrete database behind MeldeliaDatabase. It defines the version 12 schema,
 * validates stored files against it, and hands out one instance of each DAO.
 */
public class MeldeliaDatabase_Impl : MeldeliaDatabase() {
  /**
   * Each DAO field is a Kotlin lazy, so its implementation is built only on first request and the
   * same instance is returned afterwards. The default lazy mode synchronizes that first build, so
   * two threads asking at once still receive one shared object. Every implementation is handed
   * this database and runs its queries through it.
   */
  private val _entryDao: Lazy<EntryDao> = lazy {
    EntryDao_Impl(this)
  }

  private val _analysisCheckpointDao: Lazy<AnalysisCheckpointDao> = lazy {
    AnalysisCheckpointDao_Impl(this)
  }

  private val _commonOccurrenceAnalysisDao: Lazy<CommonOccurrenceAnalysisDao> = lazy {
    CommonOccurrenceAnalysisDao_Impl(this)
  }

  private val _semanticAnalysisDao: Lazy<SemanticAnalysisDao> = lazy {
    SemanticAnalysisDao_Impl(this)
  }

  private val _dataSpotlightDao: Lazy<DataSpotlightDao> = lazy {
    DataSpotlightDao_Impl(this)
  }

  private val _billingDao: Lazy<BillingDao> = lazy {
    BillingDao_Impl(this)
  }

  private val _analysisReportDao: Lazy<AnalysisReportDao> = lazy {
    AnalysisReportDao_Impl(this)
  }

  private val _dreamOverrideDao: Lazy<DreamOverrideDao> = lazy {
    DreamOverrideDao_Impl(this)
  }

  private val _dreamInterpretationDao: Lazy<DreamInterpretationDao> = lazy {
    DreamInterpretationDao_Impl(this)
  }

  /**
   * Room calls this while setting up the database and keeps the returned delegate; it bundles the
   * schema version, the identity hashes and the callbacks Room invokes while creating, migrating,
   * validating and opening the file.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 12 is the version Room compares with the version stored in the file to choose between
    // building, migrating or simply opening it. The first string is the same one createAllTables
    // writes into room_master_table, so a file whose stored hash differs is treated as built for
    // another schema; the second string is an alternate value Room also accepts in that check.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(12, "40301b337a93b195247d4e63e30f4a3d", "2fe6c57e12a91964dddf167a061678a7") {
      // Runs only when the file has no schema yet. Every statement uses IF NOT EXISTS, so a table
      // or index already present is left as it is instead of raising an error. Parent tables are
      // created before the tables that reference them: tags and people before their link tables,
      // and billing_purchases before analysis_entitlements before analysis_reports.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Eight other tables point at this table's id through foreign keys. The id is TEXT, so
        // keys are supplied by the caller rather than assigned by SQLite. matching_type_key is the
        // only column with a DEFAULT: an INSERT that omits it stores 'other', and validation
        // expects exactly that default. Nullable columns such as custom_time_gap_ms, notes and the
        // location fields may be left out, while every NOT NULL column must be bound on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `synchronicity_entries` (`id` TEXT NOT NULL, `event_at_epoch_ms` INTEGER NOT NULL, `event_zone_id` TEXT NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `modified_at_epoch_ms` INTEGER NOT NULL, `trigger_event` TEXT NOT NULL, `matching_event` TEXT NOT NULL, `time_gap_category_key` TEXT NOT NULL, `custom_time_gap_ms` INTEGER, `type_key` TEXT NOT NULL, `matching_type_key` TEXT NOT NULL DEFAULT 'other', `trigger_custom_type` TEXT, `matching_custom_type` TEXT, `source_key` TEXT NOT NULL, `custom_source` TEXT, `significance` INTEGER NOT NULL, `notes` TEXT, `location_text` TEXT, `location_normalized_key` TEXT, PRIMARY KEY(`id`))")
        // The composite index orders rows by event time, then creation time, then id, so a query
        // sorting by those three columns in that order can read entries straight from the index;
        // two entries with equal event and creation times still get a fixed order through id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_event_at_epoch_ms_created_at_epoch_ms_id` ON `synchronicity_entries` (`event_at_epoch_ms`, `created_at_epoch_ms`, `id`)")
        // The single-column indices that follow let a filter on modified time or on one key column
        // avoid a full scan; each index also adds work to every insert and update of an entry.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_modified_at_epoch_ms` ON `synchronicity_entries` (`modified_at_epoch_ms`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_type_key` ON `synchronicity_entries` (`type_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_matching_type_key` ON `synchronicity_entries` (`matching_type_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_source_key` ON `synchronicity_entries` (`source_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_significance` ON `synchronicity_entries` (`significance`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_time_gap_category_key` ON `synchronicity_entries` (`time_gap_category_key`)")
        // location_normalized_key is nullable; rows holding NULL are still indexed, but an
        // equality filter on a key never matches them.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synchronicity_entries_location_normalized_key` ON `synchronicity_entries` (`location_normalized_key`)")
        // tags, people, custom_event_types and custom_sources share one shape: a normalized key as
        // the primary key plus a display name. A second insert with the same key fails unless the
        // statement asks to replace or ignore, so each normalized key has at most one display
        // name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tags` (`normalized_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, PRIMARY KEY(`normalized_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `people` (`normalized_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, PRIMARY KEY(`normalized_key`))")
        // Each row links one entry to one tag. The composite primary key lets a tag attach to a
        // given entry only once, and both foreign keys cascade on delete: removing an entry
        // removes its tag links, removing a tag removes its links to every entry, and neither
        // delete removes the row on the other side.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entry_tag_cross_ref` (`entry_id` TEXT NOT NULL, `normalized_key` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`entry_id`, `normalized_key`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`normalized_key`) REFERENCES `tags`(`normalized_key`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The unique index on entry_id and position means no two tags of one entry share a
        // position. Example: an entry holding tag a at position 0 and tag b at position 1 rejects
        // inserting tag c at position 1 while b is still there, so reordering must never leave two
        // links of the same entry on one position.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_entry_tag_cross_ref_entry_id_position` ON `entry_tag_cross_ref` (`entry_id`, `position`)")
        // The primary key begins with entry_id and so cannot serve lookups by tag alone; this
        // index leads with normalized_key, covering queries for all entries under one tag and the
        // cascade that runs when a tag is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entry_tag_cross_ref_normalized_key_entry_id` ON `entry_tag_cross_ref` (`normalized_key`, `entry_id`)")
        // Same layout and rules as the tag links, pointing at people instead of tags: one link per
        // entry and person, with cascading deletes from both sides.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entry_person_cross_ref` (`entry_id` TEXT NOT NULL, `normalized_key` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`entry_id`, `normalized_key`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`normalized_key`) REFERENCES `people`(`normalized_key`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // As with tags, positions are unique within an entry, so two people linked to the same
        // entry cannot share a position.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_entry_person_cross_ref_entry_id_position` ON `entry_person_cross_ref` (`entry_id`, `position`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entry_person_cross_ref_normalized_key_entry_id` ON `entry_person_cross_ref` (`normalized_key`, `entry_id`)")
        // Custom event types and, next, custom sources repeat the key plus display name shape and
        // are referenced by no foreign key, so deleting one leaves entries untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_event_types` (`normalized_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, PRIMARY KEY(`normalized_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_sources` (`normalized_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, PRIMARY KEY(`normalized_key`))")
        // This table has no foreign key, so its rows survive deletion of entries. robustness_score
        // is the only nullable metric; every count, version and REAL metric must be present on
        // insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analysis_discovery_checkpoints` (`pattern_id` TEXT NOT NULL, `pattern_key` TEXT NOT NULL, `pattern_type_key` TEXT NOT NULL, `discovered_at_epoch_ms` INTEGER NOT NULL, `training_entry_count` INTEGER NOT NULL, `source_version` TEXT NOT NULL, `observed_count` INTEGER NOT NULL, `expected_count` REAL NOT NULL, `lift` REAL NOT NULL, `effect_size` REAL NOT NULL, `adjusted_probability` REAL NOT NULL, `robustness_score` REAL, `recurrence_span_days` INTEGER NOT NULL, PRIMARY KEY(`pattern_id`))")
        // pattern_id is the primary key, yet pattern_key is unique as well: two rows with
        // different ids cannot share a pattern_key, so an insert with a known key fails or, under
        // a REPLACE conflict policy, removes the older row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_analysis_discovery_checkpoints_pattern_key` ON `analysis_discovery_checkpoints` (`pattern_key`)")
        // Lets reads ordered or filtered by discovery time use an index instead of scanning all
        // checkpoints.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_discovery_checkpoints_discovered_at_epoch_ms` ON `analysis_discovery_checkpoints` (`discovered_at_epoch_ms`)")
        // entry_id is both primary key and foreign key, so an entry has at most one row here and
        // loses it when the entry is deleted. The four score columns are nullable while their
        // matching confidence columns are not, so a row can hold a confidence for a score that is
        // absent.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `common_occurrence_analyses` (`entry_id` TEXT NOT NULL, `common_occurrence_score` INTEGER, `word_commonness_score` REAL, `word_commonness_confidence` REAL NOT NULL, `opportunity_score` REAL, `opportunity_confidence` REAL NOT NULL, `semantic_dependence_score` REAL, `semantic_dependence_confidence` REAL NOT NULL, `source_exposure_score` REAL, `source_exposure_confidence` REAL NOT NULL, `analysis_confidence` REAL NOT NULL, `classification_key` TEXT NOT NULL, `information_value_key` TEXT NOT NULL, `explanation` TEXT NOT NULL, `factor_keys` TEXT NOT NULL, `analyzer_version` INTEGER NOT NULL, `dataset_version` TEXT NOT NULL, `model_version` TEXT, `used_semantic_model` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `source_history_version` TEXT NOT NULL, `analyzed_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`entry_id`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Supports reads ordered or filtered by analysis time.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_common_occurrence_analyses_analyzed_at_epoch_ms` ON `common_occurrence_analyses` (`analyzed_at_epoch_ms`)")
        // Same one-row-per-entry rule with cascade. Only status_key, input_fingerprint,
        // attempt_count and last_attempt_at_epoch_ms are required, so a row can record attempts
        // and a failure_key before any content_json or metric columns are filled.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `semantic_analyses` (`entry_id` TEXT NOT NULL, `status_key` TEXT NOT NULL, `input_fingerprint` TEXT NOT NULL, `content_json` TEXT, `analysis_version` TEXT, `prompt_version` TEXT, `schema_version` TEXT, `model` TEXT, `analyzed_at_epoch_ms` INTEGER, `match_strength` INTEGER, `expectedness_key` TEXT, `exposure_opportunity_key` TEXT, `commonness_class_key` TEXT, `metric_engine_version` TEXT, `commonness_engine_version` TEXT, `metric_calculated_at_epoch_ms` INTEGER, `failure_key` TEXT, `attempt_count` INTEGER NOT NULL, `last_attempt_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`entry_id`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Lets queries for rows with a given status_key use an index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_semantic_analyses_status_key` ON `semantic_analyses` (`status_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_semantic_analyses_analyzed_at_epoch_ms` ON `semantic_analyses` (`analyzed_at_epoch_ms`)")
        // singleton_id is an INTEGER primary key, which SQLite uses as the rowid. The row points
        // at an entry through source_entry_id with cascade, so deleting that entry deletes the row
        // too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `data_spotlights` (`singleton_id` INTEGER NOT NULL, `source_entry_id` TEXT NOT NULL, `status_key` TEXT NOT NULL, `input_fingerprint` TEXT NOT NULL, `statement` TEXT, `model` TEXT, `prompt_version` TEXT, `schema_version` TEXT, `generated_at_epoch_ms` INTEGER, `failure_key` TEXT, `attempt_count` INTEGER NOT NULL, `last_attempt_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`singleton_id`), FOREIGN KEY(`source_entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Gives the cascade from synchronicity_entries a direct path to matching rows here instead
        // of a scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_data_spotlights_source_entry_id` ON `data_spotlights` (`source_entry_id`)")
        // Keyed by purchase_token and referencing nothing, so deleting entries never touches it;
        // order_id and last_consumption_attempt_epoch_ms are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `billing_purchases` (`purchase_token` TEXT NOT NULL, `product_id` TEXT NOT NULL, `purchase_time_epoch_ms` INTEGER NOT NULL, `order_id` TEXT, `purchase_state_key` TEXT NOT NULL, `grant_status_key` TEXT NOT NULL, `consumption_status_key` TEXT NOT NULL, `consumption_attempt_count` INTEGER NOT NULL, `last_consumption_attempt_epoch_ms` INTEGER, `created_at_epoch_ms` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`purchase_token`))")
        // An entitlement may point at a purchase through purchase_token, which is nullable, so an
        // entitlement can exist without any purchase. The key uses NO ACTION: with enforcement on,
        // deleting a purchase still referenced here is rejected when the statement ends, and
        // inserting a token absent from billing_purchases fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analysis_entitlements` (`entitlement_id` TEXT NOT NULL, `product_id` TEXT NOT NULL, `grant_type_key` TEXT NOT NULL, `purchase_token` TEXT, `availability_status_key` TEXT NOT NULL, `quantity_granted` INTEGER NOT NULL, `quantity_remaining` INTEGER NOT NULL, `quantity_reserved` INTEGER NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`entitlement_id`), FOREIGN KEY(`purchase_token`) REFERENCES `billing_purchases`(`purchase_token`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Non-unique, so several entitlements may share a product_id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_entitlements_product_id` ON `analysis_entitlements` (`product_id`)")
        // Each purchase can back at most one entitlement, while SQLite treats NULLs in a unique
        // index as distinct, so any number of entitlements can have no token. Example: two rows
        // with a NULL token coexist, but two rows carrying the same token T do not.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_analysis_entitlements_purchase_token` ON `analysis_entitlements` (`purchase_token`)")
        // Every report must name an entitlement, since entitlement_id is NOT NULL, and the NO
        // ACTION key blocks deleting an entitlement while any report still refers to it. Reports
        // have no link to synchronicity_entries, so deleting entries leaves them in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analysis_reports` (`report_id` TEXT NOT NULL, `report_type_key` TEXT NOT NULL, `status_key` TEXT NOT NULL, `entitlement_id` TEXT NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `started_at_epoch_ms` INTEGER, `completed_at_epoch_ms` INTEGER, `analysis_start_epoch_ms` INTEGER NOT NULL, `analysis_end_epoch_ms` INTEGER NOT NULL, `input_entry_count` INTEGER NOT NULL, `input_fingerprint` TEXT NOT NULL, `analysis_version` TEXT NOT NULL, `discovery_version` TEXT NOT NULL, `gemini_model` TEXT, `summary` TEXT, `content_schema_version` TEXT NOT NULL, `structured_content_json` TEXT, `provider_classification_json` TEXT, `failure_key` TEXT, `attempt_count` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`report_id`), FOREIGN KEY(`entitlement_id`) REFERENCES `analysis_entitlements`(`entitlement_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_reports_status_key` ON `analysis_reports` (`status_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_reports_created_at_epoch_ms` ON `analysis_reports` (`created_at_epoch_ms`)")
        // Lets the NO ACTION check that runs when an entitlement is deleted, and lookups of an
        // entitlement's reports, find matching rows through an index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_reports_entitlement_id` ON `analysis_reports` (`entitlement_id`)")
        // The composite key on entry_id and feature_key keeps at most one decision per feature per
        // entry; rows disappear with their entry through the cascade.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dream_feature_overrides` (`entry_id` TEXT NOT NULL, `feature_key` TEXT NOT NULL, `content_fingerprint` TEXT NOT NULL, `decision_key` TEXT NOT NULL, PRIMARY KEY(`entry_id`, `feature_key`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Rows use their own id as key, so one entry may own several analyses. refined_from_id is
        // plain nullable TEXT with no foreign key, so the database does not check that it names an
        // existing analysis.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dream_ai_analyses` (`id` TEXT NOT NULL, `entry_id` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `request_json` TEXT NOT NULL, `response_json` TEXT NOT NULL, `generated_at_epoch_ms` INTEGER NOT NULL, `refined_from_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Serves lookups of all analyses for one entry and the cascade on entry deletion.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dream_ai_analyses_entry_id` ON `dream_ai_analyses` (`entry_id`)")
        // Keyed by entry_id, so each entry has at most one notes row, deleted with the entry;
        // takeaway and feedback_json are required even when both reflection fields are NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dream_ai_user_notes` (`entry_id` TEXT NOT NULL, `reflection_question` TEXT, `reflection_answer` TEXT, `takeaway` TEXT NOT NULL, `feedback_json` TEXT NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`entry_id`), FOREIGN KEY(`entry_id`) REFERENCES `synchronicity_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // No foreign key, so these rows are independent of entries and survive their deletion.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dream_personal_associations` (`id` TEXT NOT NULL, `subject` TEXT NOT NULL, `association` TEXT NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // room_master_table sits outside the entity tables and is not dropped by dropAllTables. It
        // holds one row under a fixed id, and the hash stored there is what Room compares with the
        // delegate's hash when it opens an existing file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites that single row when the schema is built again, rather than
        // adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '40301b337a93b195247d4e63e30f4a3d')")
      }

      // Drops all eighteen entity tables, which removes their indices with them, but keeps
      // room_master_table. Room calls this when it rebuilds a file destructively and then runs
      // createAllTables, which rewrites the stored hash. A table missing from this list would
      // survive such a rebuild together with its old rows.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `synchronicity_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `tags`")
        connection.execSQL("DROP TABLE IF EXISTS `people`")
        connection.execSQL("DROP TABLE IF EXISTS `entry_tag_cross_ref`")
        connection.execSQL("DROP TABLE IF EXISTS `entry_person_cross_ref`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_event_types`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_sources`")
        connection.execSQL("DROP TABLE IF EXISTS `analysis_discovery_checkpoints`")
        connection.execSQL("DROP TABLE IF EXISTS `common_occurrence_analyses`")
        connection.execSQL("DROP TABLE IF EXISTS `semantic_analyses`")
        connection.execSQL("DROP TABLE IF EXISTS `data_spotlights`")
        connection.execSQL("DROP TABLE IF EXISTS `billing_purchases`")
        connection.execSQL("DROP TABLE IF EXISTS `analysis_entitlements`")
        connection.execSQL("DROP TABLE IF EXISTS `analysis_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `dream_feature_overrides`")
        connection.execSQL("DROP TABLE IF EXISTS `dream_ai_analyses`")
        connection.execSQL("DROP TABLE IF EXISTS `dream_ai_user_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `dream_personal_associations`")
      }

      // A fresh file needs nothing beyond what createAllTables already built, so this hook does no
      // work.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs each time the database is opened, whether the file was just built, migrated or
      // already current.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking on this connection, after which writes to the tables named in
        // createInvalidationTracker are recorded for observers.
        internalInitInvalidationTracker(connection)
      }

      // Before any migration step runs, Room's FTS content-sync triggers are dropped so they
      // cannot fire against tables a migration is changing; no table in this schema is an FTS
      // table, matching the empty shadow-table map in createInvalidationTracker.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No triggers are removed beyond FTS ones, so there is nothing to restore once migrations
      // finish.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the eighteen tables one by one: for each it builds the expected columns, foreign
      // keys and indices, reads what the file really contains, and compares the two. It returns on
      // the first mismatch with a message naming the table and showing both descriptions, so later
      // tables go unchecked; only when every table matches does it report success. Room treats a
      // failed result as an error and does not open the database.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Column arguments are name, declared type, whether NOT NULL, position in the primary key
        // with 0 meaning none, and the default value as SQLite reports it; here id is position 1
        // and the only key column.
        val _columnsSynchronicityEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSynchronicityEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("event_at_epoch_ms", TableInfo.Column("event_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("event_zone_id", TableInfo.Column("event_zone_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("modified_at_epoch_ms", TableInfo.Column("modified_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("trigger_event", TableInfo.Column("trigger_event", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("matching_event", TableInfo.Column("matching_event", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("time_gap_category_key", TableInfo.Column("time_gap_category_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("custom_time_gap_ms", TableInfo.Column("custom_time_gap_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("type_key", TableInfo.Column("type_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default keeps its quotes, just as SQLite reports DEFAULT 'other'; writing it without
        // quotes here would no longer match the stored definition.
        _columnsSynchronicityEntries.put("matching_type_key", TableInfo.Column("matching_type_key", "TEXT", true, 0, "'other'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("trigger_custom_type", TableInfo.Column("trigger_custom_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("matching_custom_type", TableInfo.Column("matching_custom_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("source_key", TableInfo.Column("source_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("custom_source", TableInfo.Column("custom_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("significance", TableInfo.Column("significance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("location_text", TableInfo.Column("location_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSynchronicityEntries.put("location_normalized_key", TableInfo.Column("location_normalized_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Entries reference no other table, so the expected foreign-key set stays empty, and any
        // foreign key found on the stored table counts as a mismatch.
        val _foreignKeysSynchronicityEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSynchronicityEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, whether unique, the indexed columns in order and their sort
        // orders; every index in this schema is ascending, and each unique flag has to agree with
        // the CREATE statement.
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_event_at_epoch_ms_created_at_epoch_ms_id", false, listOf("event_at_epoch_ms", "created_at_epoch_ms", "id"), listOf("ASC", "ASC", "ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_modified_at_epoch_ms", false, listOf("modified_at_epoch_ms"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_type_key", false, listOf("type_key"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_matching_type_key", false, listOf("matching_type_key"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_source_key", false, listOf("source_key"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_significance", false, listOf("significance"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_time_gap_category_key", false, listOf("time_gap_category_key"), listOf("ASC")))
        _indicesSynchronicityEntries.add(TableInfo.Index("index_synchronicity_entries_location_normalized_key", false, listOf("location_normalized_key"), listOf("ASC")))
        val _infoSynchronicityEntries: TableInfo = TableInfo("synchronicity_entries", _columnsSynchronicityEntries, _foreignKeysSynchronicityEntries, _indicesSynchronicityEntries)
        // read asks the open file for its own description of the table, so the comparison reflects
        // what is on disk rather than what createAllTables would build.
        val _existingSynchronicityEntries: TableInfo = read(connection, "synchronicity_entries")
        // Any extra, missing or changed column, foreign key or index ends validation here.
        if (!_infoSynchronicityEntries.equals(_existingSynchronicityEntries)) {
          // trimMargin strips leading spaces and the bar from each line, so the message shows the
          // table with its entity class, then Expected, then Found, each description on a line of
          // its own.
          return RoomOpenDelegate.ValidationResult(false, """
              |synchronicity_entries(com.meldelia.app.data.local.entity.SynchronicityEntryEntity).
              | Expected:
              |""".trimMargin() + _infoSynchronicityEntries + """
              |
              | Found:
              |""".trimMargin() + _existingSynchronicityEntries)
        }
        // tags is checked the same way: two columns, normalized_key as the only key column, no
        // foreign keys and no indices beyond the key itself.
        val _columnsTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTags.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTags: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTags: TableInfo = TableInfo("tags", _columnsTags, _foreignKeysTags, _indicesTags)
        val _existingTags: TableInfo = read(connection, "tags")
        if (!_infoTags.equals(_existingTags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tags(com.meldelia.app.data.local.entity.TagEntity).
              | Expected:
              |""".trimMargin() + _infoTags + """
              |
              | Found:
              |""".trimMargin() + _existingTags)
        }
        // people is checked column for column like tags.
        val _columnsPeople: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPeople.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeople.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPeople: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPeople: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPeople: TableInfo = TableInfo("people", _columnsPeople, _foreignKeysPeople, _indicesPeople)
        val _existingPeople: TableInfo = read(connection, "people")
        if (!_infoPeople.equals(_existingPeople)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |people(com.meldelia.app.data.local.entity.PersonEntity).
              | Expected:
              |""".trimMargin() + _infoPeople + """
              |
              | Found:
              |""".trimMargin() + _existingPeople)
        }
        // Composite primary keys appear as positions 1 and 2, entry_id first and normalized_key
        // second, in the order given in PRIMARY KEY; position is an ordinary column with 0.
        val _columnsEntryTagCrossRef: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEntryTagCrossRef.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntryTagCrossRef.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntryTagCrossRef.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEntryTagCrossRef: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are target table, ON DELETE action, ON UPDATE action, local columns
        // and target columns; this one therefore reads CASCADE on delete and NO ACTION on update
        // from entry_id to synchronicity_entries.id, as in the CREATE TABLE clause.
        _foreignKeysEntryTagCrossRef.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        _foreignKeysEntryTagCrossRef.add(TableInfo.ForeignKey("tags", "CASCADE", "NO ACTION", listOf("normalized_key"), listOf("normalized_key")))
        val _indicesEntryTagCrossRef: MutableSet<TableInfo.Index> = mutableSetOf()
        // true marks the index as unique, matching CREATE UNIQUE INDEX; changing uniqueness on
        // only one side makes validation fail.
        _indicesEntryTagCrossRef.add(TableInfo.Index("index_entry_tag_cross_ref_entry_id_position", true, listOf("entry_id", "position"), listOf("ASC", "ASC")))
        _indicesEntryTagCrossRef.add(TableInfo.Index("index_entry_tag_cross_ref_normalized_key_entry_id", false, listOf("normalized_key", "entry_id"), listOf("ASC", "ASC")))
        val _infoEntryTagCrossRef: TableInfo = TableInfo("entry_tag_cross_ref", _columnsEntryTagCrossRef, _foreignKeysEntryTagCrossRef, _indicesEntryTagCrossRef)
        val _existingEntryTagCrossRef: TableInfo = read(connection, "entry_tag_cross_ref")
        if (!_infoEntryTagCrossRef.equals(_existingEntryTagCrossRef)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |entry_tag_cross_ref(com.meldelia.app.data.local.entity.EntryTagCrossRefEntity).
              | Expected:
              |""".trimMargin() + _infoEntryTagCrossRef + """
              |
              | Found:
              |""".trimMargin() + _existingEntryTagCrossRef)
        }
        // Person links are checked like tag links, with people as the second foreign-key target.
        val _columnsEntryPersonCrossRef: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEntryPersonCrossRef.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntryPersonCrossRef.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntryPersonCrossRef.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEntryPersonCrossRef: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEntryPersonCrossRef.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        _foreignKeysEntryPersonCrossRef.add(TableInfo.ForeignKey("people", "CASCADE", "NO ACTION", listOf("normalized_key"), listOf("normalized_key")))
        val _indicesEntryPersonCrossRef: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEntryPersonCrossRef.add(TableInfo.Index("index_entry_person_cross_ref_entry_id_position", true, listOf("entry_id", "position"), listOf("ASC", "ASC")))
        _indicesEntryPersonCrossRef.add(TableInfo.Index("index_entry_person_cross_ref_normalized_key_entry_id", false, listOf("normalized_key", "entry_id"), listOf("ASC", "ASC")))
        val _infoEntryPersonCrossRef: TableInfo = TableInfo("entry_person_cross_ref", _columnsEntryPersonCrossRef, _foreignKeysEntryPersonCrossRef, _indicesEntryPersonCrossRef)
        val _existingEntryPersonCrossRef: TableInfo = read(connection, "entry_person_cross_ref")
        if (!_infoEntryPersonCrossRef.equals(_existingEntryPersonCrossRef)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |entry_person_cross_ref(com.meldelia.app.data.local.entity.EntryPersonCrossRefEntity).
              | Expected:
              |""".trimMargin() + _infoEntryPersonCrossRef + """
              |
              | Found:
              |""".trimMargin() + _existingEntryPersonCrossRef)
        }
        // custom_event_types, and custom_sources after it, follow the tags pattern.
        val _columnsCustomEventTypes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomEventTypes.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomEventTypes.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomEventTypes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomEventTypes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomEventTypes: TableInfo = TableInfo("custom_event_types", _columnsCustomEventTypes, _foreignKeysCustomEventTypes, _indicesCustomEventTypes)
        val _existingCustomEventTypes: TableInfo = read(connection, "custom_event_types")
        if (!_infoCustomEventTypes.equals(_existingCustomEventTypes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |custom_event_types(com.meldelia.app.data.local.entity.CustomEventTypeEntity).
              | Expected:
              |""".trimMargin() + _infoCustomEventTypes + """
              |
              | Found:
              |""".trimMargin() + _existingCustomEventTypes)
        }
        val _columnsCustomSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomSources.put("normalized_key", TableInfo.Column("normalized_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomSources.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomSources: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomSources: TableInfo = TableInfo("custom_sources", _columnsCustomSources, _foreignKeysCustomSources, _indicesCustomSources)
        val _existingCustomSources: TableInfo = read(connection, "custom_sources")
        if (!_infoCustomSources.equals(_existingCustomSources)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |custom_sources(com.meldelia.app.data.local.entity.CustomSourceEntity).
              | Expected:
              |""".trimMargin() + _infoCustomSources + """
              |
              | Found:
              |""".trimMargin() + _existingCustomSources)
        }
        // Only robustness_score has notNull false among the checkpoint columns; the REAL columns
        // hold the floating-point metrics.
        val _columnsAnalysisDiscoveryCheckpoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalysisDiscoveryCheckpoints.put("pattern_id", TableInfo.Column("pattern_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("pattern_key", TableInfo.Column("pattern_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("pattern_type_key", TableInfo.Column("pattern_type_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("discovered_at_epoch_ms", TableInfo.Column("discovered_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("training_entry_count", TableInfo.Column("training_entry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("source_version", TableInfo.Column("source_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("observed_count", TableInfo.Column("observed_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("expected_count", TableInfo.Column("expected_count", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("lift", TableInfo.Column("lift", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("effect_size", TableInfo.Column("effect_size", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("adjusted_probability", TableInfo.Column("adjusted_probability", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("robustness_score", TableInfo.Column("robustness_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisDiscoveryCheckpoints.put("recurrence_span_days", TableInfo.Column("recurrence_span_days", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalysisDiscoveryCheckpoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnalysisDiscoveryCheckpoints: MutableSet<TableInfo.Index> = mutableSetOf()
        // pattern_key is expected as a unique index, alongside the primary key on pattern_id.
        _indicesAnalysisDiscoveryCheckpoints.add(TableInfo.Index("index_analysis_discovery_checkpoints_pattern_key", true, listOf("pattern_key"), listOf("ASC")))
        _indicesAnalysisDiscoveryCheckpoints.add(TableInfo.Index("index_analysis_discovery_checkpoints_discovered_at_epoch_ms", false, listOf("discovered_at_epoch_ms"), listOf("ASC")))
        val _infoAnalysisDiscoveryCheckpoints: TableInfo = TableInfo("analysis_discovery_checkpoints", _columnsAnalysisDiscoveryCheckpoints, _foreignKeysAnalysisDiscoveryCheckpoints, _indicesAnalysisDiscoveryCheckpoints)
        val _existingAnalysisDiscoveryCheckpoints: TableInfo = read(connection, "analysis_discovery_checkpoints")
        if (!_infoAnalysisDiscoveryCheckpoints.equals(_existingAnalysisDiscoveryCheckpoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analysis_discovery_checkpoints(com.meldelia.app.data.local.entity.AnalysisDiscoveryCheckpointEntity).
              | Expected:
              |""".trimMargin() + _infoAnalysisDiscoveryCheckpoints + """
              |
              | Found:
              |""".trimMargin() + _existingAnalysisDiscoveryCheckpoints)
        }
        // One cascading foreign key to synchronicity_entries is expected; the four scores appear
        // with notNull false and their confidence columns with notNull true, as in the CREATE
        // statement.
        val _columnsCommonOccurrenceAnalyses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCommonOccurrenceAnalyses.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("common_occurrence_score", TableInfo.Column("common_occurrence_score", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("word_commonness_score", TableInfo.Column("word_commonness_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("word_commonness_confidence", TableInfo.Column("word_commonness_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("opportunity_score", TableInfo.Column("opportunity_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("opportunity_confidence", TableInfo.Column("opportunity_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("semantic_dependence_score", TableInfo.Column("semantic_dependence_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("semantic_dependence_confidence", TableInfo.Column("semantic_dependence_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("source_exposure_score", TableInfo.Column("source_exposure_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("source_exposure_confidence", TableInfo.Column("source_exposure_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("analysis_confidence", TableInfo.Column("analysis_confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("classification_key", TableInfo.Column("classification_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("information_value_key", TableInfo.Column("information_value_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("factor_keys", TableInfo.Column("factor_keys", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("analyzer_version", TableInfo.Column("analyzer_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("dataset_version", TableInfo.Column("dataset_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("model_version", TableInfo.Column("model_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("used_semantic_model", TableInfo.Column("used_semantic_model", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("source_history_version", TableInfo.Column("source_history_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommonOccurrenceAnalyses.put("analyzed_at_epoch_ms", TableInfo.Column("analyzed_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCommonOccurrenceAnalyses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysCommonOccurrenceAnalyses.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        val _indicesCommonOccurrenceAnalyses: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCommonOccurrenceAnalyses.add(TableInfo.Index("index_common_occurrence_analyses_analyzed_at_epoch_ms", false, listOf("analyzed_at_epoch_ms"), listOf("ASC")))
        val _infoCommonOccurrenceAnalyses: TableInfo = TableInfo("common_occurrence_analyses", _columnsCommonOccurrenceAnalyses, _foreignKeysCommonOccurrenceAnalyses, _indicesCommonOccurrenceAnalyses)
        val _existingCommonOccurrenceAnalyses: TableInfo = read(connection, "common_occurrence_analyses")
        if (!_infoCommonOccurrenceAnalyses.equals(_existingCommonOccurrenceAnalyses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |common_occurrence_analyses(com.meldelia.app.data.local.entity.CommonOccurrenceAnalysisEntity).
              | Expected:
              |""".trimMargin() + _infoCommonOccurrenceAnalyses + """
              |
              | Found:
              |""".trimMargin() + _existingCommonOccurrenceAnalyses)
        }
        // Two non-unique indices are expected, on status_key and on analyzed_at_epoch_ms; the
        // latter column is nullable here, unlike the matching column in
        // common_occurrence_analyses.
        val _columnsSemanticAnalyses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSemanticAnalyses.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("status_key", TableInfo.Column("status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("input_fingerprint", TableInfo.Column("input_fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("content_json", TableInfo.Column("content_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("analysis_version", TableInfo.Column("analysis_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("prompt_version", TableInfo.Column("prompt_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("schema_version", TableInfo.Column("schema_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("analyzed_at_epoch_ms", TableInfo.Column("analyzed_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("match_strength", TableInfo.Column("match_strength", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("expectedness_key", TableInfo.Column("expectedness_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("exposure_opportunity_key", TableInfo.Column("exposure_opportunity_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("commonness_class_key", TableInfo.Column("commonness_class_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("metric_engine_version", TableInfo.Column("metric_engine_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("commonness_engine_version", TableInfo.Column("commonness_engine_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("metric_calculated_at_epoch_ms", TableInfo.Column("metric_calculated_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("failure_key", TableInfo.Column("failure_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSemanticAnalyses.put("last_attempt_at_epoch_ms", TableInfo.Column("last_attempt_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSemanticAnalyses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSemanticAnalyses.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        val _indicesSemanticAnalyses: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSemanticAnalyses.add(TableInfo.Index("index_semantic_analyses_status_key", false, listOf("status_key"), listOf("ASC")))
        _indicesSemanticAnalyses.add(TableInfo.Index("index_semantic_analyses_analyzed_at_epoch_ms", false, listOf("analyzed_at_epoch_ms"), listOf("ASC")))
        val _infoSemanticAnalyses: TableInfo = TableInfo("semantic_analyses", _columnsSemanticAnalyses, _foreignKeysSemanticAnalyses, _indicesSemanticAnalyses)
        val _existingSemanticAnalyses: TableInfo = read(connection, "semantic_analyses")
        if (!_infoSemanticAnalyses.equals(_existingSemanticAnalyses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |semantic_analyses(com.meldelia.app.data.local.entity.SemanticAnalysisEntity).
              | Expected:
              |""".trimMargin() + _infoSemanticAnalyses + """
              |
              | Found:
              |""".trimMargin() + _existingSemanticAnalyses)
        }
        // singleton_id is INTEGER at key position 1; the cascading foreign key uses
        // source_entry_id rather than entry_id as its local column.
        val _columnsDataSpotlights: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDataSpotlights.put("singleton_id", TableInfo.Column("singleton_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("source_entry_id", TableInfo.Column("source_entry_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("status_key", TableInfo.Column("status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("input_fingerprint", TableInfo.Column("input_fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("statement", TableInfo.Column("statement", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("prompt_version", TableInfo.Column("prompt_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("schema_version", TableInfo.Column("schema_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("generated_at_epoch_ms", TableInfo.Column("generated_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("failure_key", TableInfo.Column("failure_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDataSpotlights.put("last_attempt_at_epoch_ms", TableInfo.Column("last_attempt_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDataSpotlights: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDataSpotlights.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("source_entry_id"), listOf("id")))
        val _indicesDataSpotlights: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDataSpotlights.add(TableInfo.Index("index_data_spotlights_source_entry_id", false, listOf("source_entry_id"), listOf("ASC")))
        val _infoDataSpotlights: TableInfo = TableInfo("data_spotlights", _columnsDataSpotlights, _foreignKeysDataSpotlights, _indicesDataSpotlights)
        val _existingDataSpotlights: TableInfo = read(connection, "data_spotlights")
        if (!_infoDataSpotlights.equals(_existingDataSpotlights)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |data_spotlights(com.meldelia.app.data.local.entity.DataSpotlightEntity).
              | Expected:
              |""".trimMargin() + _infoDataSpotlights + """
              |
              | Found:
              |""".trimMargin() + _existingDataSpotlights)
        }
        // No foreign keys and no indices beyond the primary key on purchase_token are expected.
        val _columnsBillingPurchases: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBillingPurchases.put("purchase_token", TableInfo.Column("purchase_token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("product_id", TableInfo.Column("product_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("purchase_time_epoch_ms", TableInfo.Column("purchase_time_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("order_id", TableInfo.Column("order_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("purchase_state_key", TableInfo.Column("purchase_state_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("grant_status_key", TableInfo.Column("grant_status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("consumption_status_key", TableInfo.Column("consumption_status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("consumption_attempt_count", TableInfo.Column("consumption_attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("last_consumption_attempt_epoch_ms", TableInfo.Column("last_consumption_attempt_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingPurchases.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBillingPurchases: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBillingPurchases: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBillingPurchases: TableInfo = TableInfo("billing_purchases", _columnsBillingPurchases, _foreignKeysBillingPurchases, _indicesBillingPurchases)
        val _existingBillingPurchases: TableInfo = read(connection, "billing_purchases")
        if (!_infoBillingPurchases.equals(_existingBillingPurchases)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |billing_purchases(com.meldelia.app.data.local.entity.BillingPurchaseEntity).
              | Expected:
              |""".trimMargin() + _infoBillingPurchases + """
              |
              | Found:
              |""".trimMargin() + _existingBillingPurchases)
        }
        val _columnsAnalysisEntitlements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalysisEntitlements.put("entitlement_id", TableInfo.Column("entitlement_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("product_id", TableInfo.Column("product_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("grant_type_key", TableInfo.Column("grant_type_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("purchase_token", TableInfo.Column("purchase_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("availability_status_key", TableInfo.Column("availability_status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("quantity_granted", TableInfo.Column("quantity_granted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("quantity_remaining", TableInfo.Column("quantity_remaining", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("quantity_reserved", TableInfo.Column("quantity_reserved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisEntitlements.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalysisEntitlements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Both actions are NO ACTION, so validation also requires that deleting a purchase does
        // not cascade to its entitlement.
        _foreignKeysAnalysisEntitlements.add(TableInfo.ForeignKey("billing_purchases", "NO ACTION", "NO ACTION", listOf("purchase_token"), listOf("purchase_token")))
        val _indicesAnalysisEntitlements: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnalysisEntitlements.add(TableInfo.Index("index_analysis_entitlements_product_id", false, listOf("product_id"), listOf("ASC")))
        // The purchase_token index is expected unique while the product_id index is not, so
        // entitlements may share a product but never a purchase token.
        _indicesAnalysisEntitlements.add(TableInfo.Index("index_analysis_entitlements_purchase_token", true, listOf("purchase_token"), listOf("ASC")))
        val _infoAnalysisEntitlements: TableInfo = TableInfo("analysis_entitlements", _columnsAnalysisEntitlements, _foreignKeysAnalysisEntitlements, _indicesAnalysisEntitlements)
        val _existingAnalysisEntitlements: TableInfo = read(connection, "analysis_entitlements")
        if (!_infoAnalysisEntitlements.equals(_existingAnalysisEntitlements)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analysis_entitlements(com.meldelia.app.data.local.entity.AnalysisEntitlementEntity).
              | Expected:
              |""".trimMargin() + _infoAnalysisEntitlements + """
              |
              | Found:
              |""".trimMargin() + _existingAnalysisEntitlements)
        }
        // One foreign key to analysis_entitlements with NO ACTION is expected, plus three
        // non-unique indices on status, creation time and entitlement.
        val _columnsAnalysisReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalysisReports.put("report_id", TableInfo.Column("report_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("report_type_key", TableInfo.Column("report_type_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("status_key", TableInfo.Column("status_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("entitlement_id", TableInfo.Column("entitlement_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("started_at_epoch_ms", TableInfo.Column("started_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("completed_at_epoch_ms", TableInfo.Column("completed_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("analysis_start_epoch_ms", TableInfo.Column("analysis_start_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("analysis_end_epoch_ms", TableInfo.Column("analysis_end_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("input_entry_count", TableInfo.Column("input_entry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("input_fingerprint", TableInfo.Column("input_fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("analysis_version", TableInfo.Column("analysis_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("discovery_version", TableInfo.Column("discovery_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("gemini_model", TableInfo.Column("gemini_model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("summary", TableInfo.Column("summary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("content_schema_version", TableInfo.Column("content_schema_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("structured_content_json", TableInfo.Column("structured_content_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("provider_classification_json", TableInfo.Column("provider_classification_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("failure_key", TableInfo.Column("failure_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisReports.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalysisReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysAnalysisReports.add(TableInfo.ForeignKey("analysis_entitlements", "NO ACTION", "NO ACTION", listOf("entitlement_id"), listOf("entitlement_id")))
        val _indicesAnalysisReports: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnalysisReports.add(TableInfo.Index("index_analysis_reports_status_key", false, listOf("status_key"), listOf("ASC")))
        _indicesAnalysisReports.add(TableInfo.Index("index_analysis_reports_created_at_epoch_ms", false, listOf("created_at_epoch_ms"), listOf("ASC")))
        _indicesAnalysisReports.add(TableInfo.Index("index_analysis_reports_entitlement_id", false, listOf("entitlement_id"), listOf("ASC")))
        val _infoAnalysisReports: TableInfo = TableInfo("analysis_reports", _columnsAnalysisReports, _foreignKeysAnalysisReports, _indicesAnalysisReports)
        val _existingAnalysisReports: TableInfo = read(connection, "analysis_reports")
        if (!_infoAnalysisReports.equals(_existingAnalysisReports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analysis_reports(com.meldelia.app.data.local.entity.AnalysisReportEntity).
              | Expected:
              |""".trimMargin() + _infoAnalysisReports + """
              |
              | Found:
              |""".trimMargin() + _existingAnalysisReports)
        }
        // entry_id is key position 1 and feature_key position 2, with a cascade to entries; no
        // extra index is expected because the key already leads with entry_id.
        val _columnsDreamFeatureOverrides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDreamFeatureOverrides.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamFeatureOverrides.put("feature_key", TableInfo.Column("feature_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamFeatureOverrides.put("content_fingerprint", TableInfo.Column("content_fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamFeatureOverrides.put("decision_key", TableInfo.Column("decision_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDreamFeatureOverrides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDreamFeatureOverrides.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        val _indicesDreamFeatureOverrides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDreamFeatureOverrides: TableInfo = TableInfo("dream_feature_overrides", _columnsDreamFeatureOverrides, _foreignKeysDreamFeatureOverrides, _indicesDreamFeatureOverrides)
        val _existingDreamFeatureOverrides: TableInfo = read(connection, "dream_feature_overrides")
        if (!_infoDreamFeatureOverrides.equals(_existingDreamFeatureOverrides)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dream_feature_overrides(com.meldelia.app.data.local.entity.DreamOverrideEntity).
              | Expected:
              |""".trimMargin() + _infoDreamFeatureOverrides + """
              |
              | Found:
              |""".trimMargin() + _existingDreamFeatureOverrides)
        }
        // These rows have their own id as key and index entry_id separately, which is what allows
        // several analyses per entry.
        val _columnsDreamAiAnalyses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDreamAiAnalyses.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiAnalyses.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiAnalyses.put("schema_version", TableInfo.Column("schema_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiAnalyses.put("request_json", TableInfo.Column("request_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiAnalyses.put("response_json", TableInfo.Column("response_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiAnalyses.put("generated_at_epoch_ms", TableInfo.Column("generated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiAnalyses.put("refined_from_id", TableInfo.Column("refined_from_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDreamAiAnalyses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDreamAiAnalyses.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        val _indicesDreamAiAnalyses: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDreamAiAnalyses.add(TableInfo.Index("index_dream_ai_analyses_entry_id", false, listOf("entry_id"), listOf("ASC")))
        val _infoDreamAiAnalyses: TableInfo = TableInfo("dream_ai_analyses", _columnsDreamAiAnalyses, _foreignKeysDreamAiAnalyses, _indicesDreamAiAnalyses)
        val _existingDreamAiAnalyses: TableInfo = read(connection, "dream_ai_analyses")
        if (!_infoDreamAiAnalyses.equals(_existingDreamAiAnalyses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dream_ai_analyses(com.meldelia.app.data.local.entity.DreamAiAnalysisEntity).
              | Expected:
              |""".trimMargin() + _infoDreamAiAnalyses + """
              |
              | Found:
              |""".trimMargin() + _existingDreamAiAnalyses)
        }
        // entry_id is the key here, so the cascade to entries needs no separate index.
        val _columnsDreamAiUserNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDreamAiUserNotes.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiUserNotes.put("reflection_question", TableInfo.Column("reflection_question", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiUserNotes.put("reflection_answer", TableInfo.Column("reflection_answer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiUserNotes.put("takeaway", TableInfo.Column("takeaway", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiUserNotes.put("feedback_json", TableInfo.Column("feedback_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamAiUserNotes.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDreamAiUserNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDreamAiUserNotes.add(TableInfo.ForeignKey("synchronicity_entries", "CASCADE", "NO ACTION", listOf("entry_id"), listOf("id")))
        val _indicesDreamAiUserNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDreamAiUserNotes: TableInfo = TableInfo("dream_ai_user_notes", _columnsDreamAiUserNotes, _foreignKeysDreamAiUserNotes, _indicesDreamAiUserNotes)
        val _existingDreamAiUserNotes: TableInfo = read(connection, "dream_ai_user_notes")
        if (!_infoDreamAiUserNotes.equals(_existingDreamAiUserNotes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dream_ai_user_notes(com.meldelia.app.data.local.entity.DreamAiUserNotesEntity).
              | Expected:
              |""".trimMargin() + _infoDreamAiUserNotes + """
              |
              | Found:
              |""".trimMargin() + _existingDreamAiUserNotes)
        }
        // The last table has no foreign keys or indices; once it matches, all eighteen tables have
        // passed.
        val _columnsDreamPersonalAssociations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDreamPersonalAssociations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamPersonalAssociations.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamPersonalAssociations.put("association", TableInfo.Column("association", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDreamPersonalAssociations.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDreamPersonalAssociations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDreamPersonalAssociations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDreamPersonalAssociations: TableInfo = TableInfo("dream_personal_associations", _columnsDreamPersonalAssociations, _foreignKeysDreamPersonalAssociations, _indicesDreamPersonalAssociations)
        val _existingDreamPersonalAssociations: TableInfo = read(connection, "dream_personal_associations")
        if (!_infoDreamPersonalAssociations.equals(_existingDreamPersonalAssociations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dream_personal_associations(com.meldelia.app.data.local.entity.DreamPersonalAssociationEntity).
              | Expected:
              |""".trimMargin() + _infoDreamPersonalAssociations + """
              |
              | Found:
              |""".trimMargin() + _existingDreamPersonalAssociations)
        }
        // Reached only after every comparison succeeds; the null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches the listed tables so observers of a query can be told after writes to any
   * table it reads; a table left out of this list cannot be observed. The shadow-table map is
   * empty because no FTS table exists, and the view map is empty because the schema defines no
   * views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "synchronicity_entries", "tags", "people", "entry_tag_cross_ref", "entry_person_cross_ref", "custom_event_types", "custom_sources", "analysis_discovery_checkpoints", "common_occurrence_analyses", "semantic_analyses", "data_spotlights", "billing_purchases", "analysis_entitlements", "analysis_reports", "dream_feature_overrides", "dream_ai_analyses", "dream_ai_user_notes", "dream_personal_associations")
  }

  /**
   * Deletes every row from each entity table but keeps the tables, their indices and
   * room_master_table. The true argument tells Room the schema has foreign keys, so it defers or
   * suspends the checks while deleting; otherwise the NO ACTION references from reports to
   * entitlements and from entitlements to purchases could reject a delete partway through.
   */
  public override fun clearAllTables() {
    super.performClear(true, "synchronicity_entries", "tags", "people", "entry_tag_cross_ref", "entry_person_cross_ref", "custom_event_types", "custom_sources", "analysis_discovery_checkpoints", "common_occurrence_analyses", "semantic_analyses", "data_spotlights", "analysis_entitlements", "billing_purchases", "analysis_reports", "dream_feature_overrides", "dream_ai_analyses", "dream_ai_user_notes", "dream_personal_associations")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * while the database is built that each required converter was supplied. Two implementations
   * expose the list as a property and the rest through a getter, which is why the calls differ.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(EntryDao::class, EntryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnalysisCheckpointDao::class, AnalysisCheckpointDao_Impl.requiredConverters)
    _typeConvertersMap.put(CommonOccurrenceAnalysisDao::class, CommonOccurrenceAnalysisDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SemanticAnalysisDao::class, SemanticAnalysisDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DataSpotlightDao::class, DataSpotlightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BillingDao::class, BillingDao_Impl.requiredConverters)
    _typeConvertersMap.put(AnalysisReportDao::class, AnalysisReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DreamOverrideDao::class, DreamOverrideDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DreamInterpretationDao::class, DreamInterpretationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list is empty, so no version step is handled automatically; bringing an older file up to
   * this schema relies on migrations added when the database is built or on a destructive rebuild,
   * and after migration onValidateSchema still has to pass.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its lazy field's value, so the DAO is created on the first call and
   * every later call returns that same object.
   */
  public override fun entryDao(): EntryDao = _entryDao.value

  public override fun analysisCheckpointDao(): AnalysisCheckpointDao = _analysisCheckpointDao.value

  /**
   * Same lazy pattern as the other accessors; the signature is only split across two lines.
   */
  public override
      fun commonOccurrenceAnalysisDao(): CommonOccurrenceAnalysisDao = _commonOccurrenceAnalysisDao.value

  public override fun semanticAnalysisDao(): SemanticAnalysisDao = _semanticAnalysisDao.value

  public override fun dataSpotlightDao(): DataSpotlightDao = _dataSpotlightDao.value

  public override fun billingDao(): BillingDao = _billingDao.value

  public override fun analysisReportDao(): AnalysisReportDao = _analysisReportDao.value

  public override fun dreamOverrideDao(): DreamOverrideDao = _dreamOverrideDao.value

  /**
   * Last accessor, again returning the single lazily built instance.
   */
  public override
      fun dreamInterpretationDao(): DreamInterpretationDao = _dreamInterpretationDao.value
}
