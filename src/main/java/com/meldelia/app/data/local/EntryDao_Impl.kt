/*
 * Stores and reads rows of synchronicity_entries, plus their tag and person links, through Room's
 * SQLite connection API. The links live in two cross-reference tables, and the tag and person
 * names they point to live in lookup tables keyed by normalized_key. Writes go through insert,
 * update and delete adapters built once in init, and each write runs inside performSuspending as a
 * write transaction. Reads that return EntryWithRelations scan their query twice. The first pass
 * collects entry ids into maps, the cross-ref rows and then their tag or person rows are loaded in
 * batched IN queries, and the second pass rebuilds each entry and attaches the filled lists.
 * Flow-returning reads are re-run by createFlow whenever any table they name changes, so observers
 * refresh even when only a link or a tag changes.
 */
package com.meldelia.app.data.local

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.meldelia.app.data.local.entity.CustomEventTypeEntity
import com.meldelia.app.data.local.entity.CustomSourceEntity
import com.meldelia.app.data.local.entity.EntryPersonCrossRefEntity
import com.meldelia.app.data.local.entity.EntryTagCrossRefEntity
import com.meldelia.app.data.local.entity.PersonEntity
import com.meldelia.app.data.local.entity.SynchronicityEntryEntity
import com.meldelia.app.data.local.entity.TagEntity
import com.meldelia.app.data.local.relation.EntryPersonLink
import com.meldelia.app.data.local.relation.EntryTagLink
import com.meldelia.app.data.local.relation.EntryWithRelations
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The constructor only stores the database and builds the adapters, and it prepares no SQL. Each
 * method prepares its own statement on the connection Room passes in, and closes it in a finally
 * block, so no statement outlives the call that created it.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class EntryDao_Impl(
  __db: RoomDatabase,
) : EntryDao {
  /**
   * Every method hands this database to performSuspending or createFlow. Those helpers supply the
   * connection and the surrounding transaction for each call.
   */
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR IGNORE. A normalized_key that already exists keeps its stored display_name, and
   * the display_name passed in is dropped without an error.
   */
  private val __insertAdapterOfCustomEventTypeEntity: EntityInsertAdapter<CustomEventTypeEntity>

  /**
   * Uses INSERT OR REPLACE, unlike the event-type adapter. Inserting an existing normalized_key
   * therefore overwrites the stored display_name with the new one.
   */
  private val __insertAdapterOfCustomSourceEntity: EntityInsertAdapter<CustomSourceEntity>

  /**
   * Uses INSERT OR REPLACE. Inserting an entry whose id already has a row replaces that row
   * instead of failing, so the same call serves both create and overwrite.
   */
  private val __insertAdapterOfSynchronicityEntryEntity: EntityInsertAdapter<SynchronicityEntryEntity>

  /**
   * Tags are inserted with OR IGNORE. Re-adding a known normalized_key does nothing, and the first
   * display_name stored for a key stays.
   */
  private val __insertAdapterOfTagEntity: EntityInsertAdapter<TagEntity>

  /**
   * People follow the same ignore-on-conflict rule as tags, so the display_name stored first for a
   * normalized_key is kept.
   */
  private val __insertAdapterOfPersonEntity: EntityInsertAdapter<PersonEntity>

  /**
   * Entry-tag links use OR REPLACE. A row that conflicts with an inserted link on a uniqueness
   * constraint is deleted and the new row written, so re-inserting a link set does not abort.
   */
  private val __insertAdapterOfEntryTagCrossRefEntity: EntityInsertAdapter<EntryTagCrossRefEntity>

  /**
   * Entry-person links follow the same replace-on-conflict rule as the entry-tag links.
   */
  private val __insertAdapterOfEntryPersonCrossRefEntity: EntityInsertAdapter<EntryPersonCrossRefEntity>

  /**
   * Deletes by id only. None of the entity's other fields are bound or compared, so a stale copy
   * of an entry still deletes the current row.
   */
  private val __deleteAdapterOfSynchronicityEntryEntity: EntityDeleteOrUpdateAdapter<SynchronicityEntryEntity>

  /**
   * Rewrites every column of the row whose id equals entity.id. Because id is bound twice, once as
   * the new value and once as the WHERE key, this adapter never changes an entry's id.
   */
  private val __updateAdapterOfSynchronicityEntryEntity: EntityDeleteOrUpdateAdapter<SynchronicityEntryEntity>
  /**
   * Each adapter is an anonymous subclass. createQuery supplies the SQL, and bind fills its ?
   * slots, which are numbered from 1 in the order the columns appear in that SQL.
   */
  init {
    this.__db = __db
    // The two-column lookup adapters (event types, sources, tags, people) all bind normalized_key
    // to slot 1 and display_name to slot 2, matching their column lists.
    this.__insertAdapterOfCustomEventTypeEntity = object :
        EntityInsertAdapter<CustomEventTypeEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `custom_event_types` (`normalized_key`,`display_name`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustomEventTypeEntity) {
        statement.bindText(1, entity.normalizedKey)
        statement.bindText(2, entity.displayName)
      }
    }
    this.__insertAdapterOfCustomSourceEntity = object :
        EntityInsertAdapter<CustomSourceEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `custom_sources` (`normalized_key`,`display_name`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustomSourceEntity) {
        statement.bindText(1, entity.normalizedKey)
        statement.bindText(2, entity.displayName)
      }
    }
    // The column list here, the bind order below and the read order in the query methods all have
    // to name the same 19 columns in agreement.
    this.__insertAdapterOfSynchronicityEntryEntity = object :
        EntityInsertAdapter<SynchronicityEntryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `synchronicity_entries` (`id`,`event_at_epoch_ms`,`event_zone_id`,`created_at_epoch_ms`,`modified_at_epoch_ms`,`trigger_event`,`matching_event`,`time_gap_category_key`,`custom_time_gap_ms`,`type_key`,`matching_type_key`,`trigger_custom_type`,`matching_custom_type`,`source_key`,`custom_source`,`significance`,`notes`,`location_text`,`location_normalized_key`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Values are bound in the exact order of the INSERT column list. A new column has to be
      // added to the list and to this method at the same position, or later values shift into the
      // wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: SynchronicityEntryEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.eventAtEpochMs)
        statement.bindText(3, entity.eventZoneId)
        statement.bindLong(4, entity.createdAtEpochMs)
        statement.bindLong(5, entity.modifiedAtEpochMs)
        statement.bindText(6, entity.triggerEvent)
        statement.bindText(7, entity.matchingEvent)
        statement.bindText(8, entity.timeGapCategoryKey)
        // Nullable fields are copied to a local and bound with bindNull when absent, because
        // bindLong and bindText take non-null values. Slots 9, 12, 13, 15, 17, 18 and 19 use this
        // pattern, and every other slot is non-null.
        val _tmpCustomTimeGapMs: Long? = entity.customTimeGapMs
        if (_tmpCustomTimeGapMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpCustomTimeGapMs)
        }
        statement.bindText(10, entity.typeKey)
        statement.bindText(11, entity.matchingTypeKey)
        val _tmpTriggerCustomType: String? = entity.triggerCustomType
        if (_tmpTriggerCustomType == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpTriggerCustomType)
        }
        val _tmpMatchingCustomType: String? = entity.matchingCustomType
        if (_tmpMatchingCustomType == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpMatchingCustomType)
        }
        statement.bindText(14, entity.sourceKey)
        val _tmpCustomSource: String? = entity.customSource
        if (_tmpCustomSource == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpCustomSource)
        }
        // significance is an Int widened with toLong and stored as an INTEGER. Readers narrow it
        // back with toInt, so for example 3 is written as 3L and read back as 3.
        statement.bindLong(16, entity.significance.toLong())
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpNotes)
        }
        val _tmpLocationText: String? = entity.locationText
        if (_tmpLocationText == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLocationText)
        }
        val _tmpLocationNormalizedKey: String? = entity.locationNormalizedKey
        if (_tmpLocationNormalizedKey == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLocationNormalizedKey)
        }
      }
    }
    // Lookup rows for tags. Cross-ref rows refer to a tag by this normalized_key.
    this.__insertAdapterOfTagEntity = object : EntityInsertAdapter<TagEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `tags` (`normalized_key`,`display_name`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TagEntity) {
        statement.bindText(1, entity.normalizedKey)
        statement.bindText(2, entity.displayName)
      }
    }
    // Lookup rows for people. Person cross-ref rows refer to them by normalized_key.
    this.__insertAdapterOfPersonEntity = object : EntityInsertAdapter<PersonEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `people` (`normalized_key`,`display_name`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PersonEntity) {
        statement.bindText(1, entity.normalizedKey)
        statement.bindText(2, entity.displayName)
      }
    }
    // Binds the entry id, the tag key and the link's position. position is an Int widened to Long
    // for the INTEGER column.
    this.__insertAdapterOfEntryTagCrossRefEntity = object :
        EntityInsertAdapter<EntryTagCrossRefEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `entry_tag_cross_ref` (`entry_id`,`normalized_key`,`position`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EntryTagCrossRefEntity) {
        statement.bindText(1, entity.entryId)
        statement.bindText(2, entity.normalizedKey)
        statement.bindLong(3, entity.position.toLong())
      }
    }
    // Same three-slot layout as the tag links: entry id, person key, then position.
    this.__insertAdapterOfEntryPersonCrossRefEntity = object :
        EntityInsertAdapter<EntryPersonCrossRefEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `entry_person_cross_ref` (`entry_id`,`normalized_key`,`position`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EntryPersonCrossRefEntity) {
        statement.bindText(1, entity.entryId)
        statement.bindText(2, entity.normalizedKey)
        statement.bindLong(3, entity.position.toLong())
      }
    }
    // The delete and update adapters return their affected-row count through handle, which
    // deleteEntry and updateEntry pass on.
    this.__deleteAdapterOfSynchronicityEntryEntity = object :
        EntityDeleteOrUpdateAdapter<SynchronicityEntryEntity>() {
      protected override fun createQuery(): String =
          "DELETE FROM `synchronicity_entries` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SynchronicityEntryEntity) {
        statement.bindText(1, entity.id)
      }
    }
    // UPDATE OR REPLACE: if the new values collide with another row on a uniqueness constraint,
    // SQLite deletes that other row instead of failing the update.
    this.__updateAdapterOfSynchronicityEntryEntity = object :
        EntityDeleteOrUpdateAdapter<SynchronicityEntryEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR REPLACE `synchronicity_entries` SET `id` = ?,`event_at_epoch_ms` = ?,`event_zone_id` = ?,`created_at_epoch_ms` = ?,`modified_at_epoch_ms` = ?,`trigger_event` = ?,`matching_event` = ?,`time_gap_category_key` = ?,`custom_time_gap_ms` = ?,`type_key` = ?,`matching_type_key` = ?,`trigger_custom_type` = ?,`matching_custom_type` = ?,`source_key` = ?,`custom_source` = ?,`significance` = ?,`notes` = ?,`location_text` = ?,`location_normalized_key` = ? WHERE `id` = ?"

      // Binds the same 19 values in the same order as the insert adapter, then adds one more slot
      // for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: SynchronicityEntryEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.eventAtEpochMs)
        statement.bindText(3, entity.eventZoneId)
        statement.bindLong(4, entity.createdAtEpochMs)
        statement.bindLong(5, entity.modifiedAtEpochMs)
        statement.bindText(6, entity.triggerEvent)
        statement.bindText(7, entity.matchingEvent)
        statement.bindText(8, entity.timeGapCategoryKey)
        val _tmpCustomTimeGapMs: Long? = entity.customTimeGapMs
        if (_tmpCustomTimeGapMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpCustomTimeGapMs)
        }
        statement.bindText(10, entity.typeKey)
        statement.bindText(11, entity.matchingTypeKey)
        val _tmpTriggerCustomType: String? = entity.triggerCustomType
        if (_tmpTriggerCustomType == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpTriggerCustomType)
        }
        val _tmpMatchingCustomType: String? = entity.matchingCustomType
        if (_tmpMatchingCustomType == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpMatchingCustomType)
        }
        statement.bindText(14, entity.sourceKey)
        val _tmpCustomSource: String? = entity.customSource
        if (_tmpCustomSource == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpCustomSource)
        }
        statement.bindLong(16, entity.significance.toLong())
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpNotes)
        }
        val _tmpLocationText: String? = entity.locationText
        if (_tmpLocationText == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLocationText)
        }
        val _tmpLocationNormalizedKey: String? = entity.locationNormalizedKey
        if (_tmpLocationNormalizedKey == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLocationNormalizedKey)
        }
        // Slot 20 is the WHERE id = ? parameter. An entity whose id has no row matches nothing, so
        // handle reports 0.
        statement.bindText(20, entity.id)
      }
    }
  }

  /**
   * Runs the insert for each type in the list inside one write transaction; performSuspending is
   * called with read-only false and transaction true.
   */
  public override suspend fun insertCustomEventTypes(types: List<CustomEventTypeEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomEventTypeEntity.insert(_connection, types)
  }

  /**
   * Writes one custom source, replacing any stored row with the same normalized_key.
   */
  public override suspend fun insertCustomSource(source: CustomSourceEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomSourceEntity.insert(_connection, source)
  }

  /**
   * Writes only the entry row. Tags, people and both kinds of link go through their own insert
   * methods, and each of those runs in its own transaction.
   */
  public override suspend fun insertEntry(entry: SynchronicityEntryEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSynchronicityEntryEntity.insert(_connection, entry)
  }

  /**
   * Tags already present are skipped by the ignore rule, so callers can pass a full tag list
   * without first filtering out known keys.
   */
  public override suspend fun insertTags(tags: List<TagEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTagEntity.insert(_connection, tags)
  }

  /**
   * People already present are skipped in the same way as tags.
   */
  public override suspend fun insertPeople(people: List<PersonEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPersonEntity.insert(_connection, people)
  }

  /**
   * Inserts the links as given. Nothing in this method checks that the entry id or the
   * normalized_key exists in the other tables.
   */
  public override suspend fun insertTagCrossRefs(crossRefs: List<EntryTagCrossRefEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEntryTagCrossRefEntity.insert(_connection, crossRefs)
  }

  /**
   * Person links are written the same way as tag links, with nothing here checking that the
   * referenced rows exist.
   */
  public override suspend fun insertPersonCrossRefs(crossRefs: List<EntryPersonCrossRefEntity>):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEntryPersonCrossRefEntity.insert(_connection, crossRefs)
  }

  /**
   * Returns the number of rows removed, which is 0 when no row has the entity's id.
   */
  public override suspend fun deleteEntry(entry: SynchronicityEntryEntity): Int =
      performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    // handle runs the bound DELETE and returns its changed-row count, which is added to a start of
    // 0.
    _result += __deleteAdapterOfSynchronicityEntryEntity.handle(_connection, entry)
    _result
  }

  /**
   * Returns the changed-row count, which is 0 when no row has the entity's id. This lets a caller
   * tell an update of a missing entry apart from one that wrote a row.
   */
  public override suspend fun updateEntry(entry: SynchronicityEntryEntity): Int =
      performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    // The count comes from the single UPDATE that the adapter runs.
    _result += __updateAdapterOfSynchronicityEntryEntity.handle(_connection, entry)
    _result
  }

  /**
   * Emits the `limit` newest entries, each with its tag and person links. The list is rebuilt
   * whenever any of the five named tables changes.
   */
  public override fun observeRecent(limit: Int): Flow<List<EntryWithRelations>> {
    // Sorts newest first by event time. Equal event times fall back to creation time and then to
    // id, all descending, so rows with identical timestamps still come out in a fixed order.
    val _sql: String = """
        |
        |        SELECT * FROM synchronicity_entries
        |        ORDER BY event_at_epoch_ms DESC, created_at_epoch_ms DESC, id DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // The table list names the cross-ref and lookup tables as well as the entry table, because
    // each result also carries link and tag or person rows. A table left out of this list would
    // not trigger a new emission when it changes. The true argument runs each query in a
    // transaction, so both passes and the relation fetches read one state of the database.
    return createFlow(__db, true, arrayOf("tags", "entry_tag_cross_ref", "people",
        "entry_person_cross_ref", "synchronicity_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // limit fills the only placeholder. In SQLite a LIMIT of 0 returns no rows and a negative
        // LIMIT returns all rows.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name because the query uses SELECT *.
        // getColumnIndexOrThrow throws when a column is missing, so a table lacking one of these
        // columns fails here instead of reading wrong values.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "event_at_epoch_ms")
        val _columnIndexOfEventZoneId: Int = getColumnIndexOrThrow(_stmt, "event_zone_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        val _columnIndexOfModifiedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "modified_at_epoch_ms")
        val _columnIndexOfTriggerEvent: Int = getColumnIndexOrThrow(_stmt, "trigger_event")
        val _columnIndexOfMatchingEvent: Int = getColumnIndexOrThrow(_stmt, "matching_event")
        val _columnIndexOfTimeGapCategoryKey: Int = getColumnIndexOrThrow(_stmt,
            "time_gap_category_key")
        val _columnIndexOfCustomTimeGapMs: Int = getColumnIndexOrThrow(_stmt, "custom_time_gap_ms")
        val _columnIndexOfTypeKey: Int = getColumnIndexOrThrow(_stmt, "type_key")
        val _columnIndexOfMatchingTypeKey: Int = getColumnIndexOrThrow(_stmt, "matching_type_key")
        val _columnIndexOfTriggerCustomType: Int = getColumnIndexOrThrow(_stmt,
            "trigger_custom_type")
        val _columnIndexOfMatchingCustomType: Int = getColumnIndexOrThrow(_stmt,
            "matching_custom_type")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "source_key")
        val _columnIndexOfCustomSource: Int = getColumnIndexOrThrow(_stmt, "custom_source")
        val _columnIndexOfSignificance: Int = getColumnIndexOrThrow(_stmt, "significance")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "location_text")
        val _columnIndexOfLocationNormalizedKey: Int = getColumnIndexOrThrow(_stmt,
            "location_normalized_key")
        // These maps go from entry id to the list that will hold that entry's links. Their key
        // sets later become the IN lists of the relation queries.
        val _collectionTagLinks: ArrayMap<String, MutableList<EntryTagLink>> =
            ArrayMap<String, MutableList<EntryTagLink>>()
        val _collectionPersonLinks: ArrayMap<String, MutableList<EntryPersonLink>> =
            ArrayMap<String, MutableList<EntryPersonLink>>()
        // The first pass reads only each row's id and seeds both maps with empty lists. An entry
        // with no links therefore ends up with an empty list rather than no entry in the map.
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // The containsKey guard means each id is seeded once. If the same id came back twice,
          // both rows would share one list.
          if (!_collectionTagLinks.containsKey(_tmpKey)) {
            _collectionTagLinks.put(_tmpKey, mutableListOf<EntryTagLink>())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionPersonLinks.containsKey(_tmpKey_1)) {
            _collectionPersonLinks.put(_tmpKey_1, mutableListOf<EntryPersonLink>())
          }
        }
        // reset rewinds the statement to before its first row and keeps the bound limit, so the
        // second pass walks the same rows in the same order.
        _stmt.reset()
        // The tag lists are filled, then the person lists, both on the same connection. This has
        // to finish before the second pass, which hands out these lists as they stand.
        __fetchRelationshipentryTagCrossRefAscomMeldeliaAppDataLocalRelationEntryTagLink(_connection,
            _collectionTagLinks)
        __fetchRelationshipentryPersonCrossRefAscomMeldeliaAppDataLocalRelationEntryPersonLink(_connection,
            _collectionPersonLinks)
        // The second pass builds results in query order, so the list keeps the ORDER BY order.
        val _result: MutableList<EntryWithRelations> = mutableListOf<EntryWithRelations>()
        while (_stmt.step()) {
          val _item: EntryWithRelations
          val _tmpEntry: SynchronicityEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventAtEpochMs: Long
          _tmpEventAtEpochMs = _stmt.getLong(_columnIndexOfEventAtEpochMs)
          val _tmpEventZoneId: String
          _tmpEventZoneId = _stmt.getText(_columnIndexOfEventZoneId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpModifiedAtEpochMs: Long
          _tmpModifiedAtEpochMs = _stmt.getLong(_columnIndexOfModifiedAtEpochMs)
          val _tmpTriggerEvent: String
          _tmpTriggerEvent = _stmt.getText(_columnIndexOfTriggerEvent)
          val _tmpMatchingEvent: String
          _tmpMatchingEvent = _stmt.getText(_columnIndexOfMatchingEvent)
          val _tmpTimeGapCategoryKey: String
          _tmpTimeGapCategoryKey = _stmt.getText(_columnIndexOfTimeGapCategoryKey)
          // Nullable columns are checked with isNull before reading, because the typed getters
          // return non-null values. Non-nullable columns are read directly.
          val _tmpCustomTimeGapMs: Long?
          if (_stmt.isNull(_columnIndexOfCustomTimeGapMs)) {
            _tmpCustomTimeGapMs = null
          } else {
            _tmpCustomTimeGapMs = _stmt.getLong(_columnIndexOfCustomTimeGapMs)
          }
          val _tmpTypeKey: String
          _tmpTypeKey = _stmt.getText(_columnIndexOfTypeKey)
          val _tmpMatchingTypeKey: String
          _tmpMatchingTypeKey = _stmt.getText(_columnIndexOfMatchingTypeKey)
          val _tmpTriggerCustomType: String?
          if (_stmt.isNull(_columnIndexOfTriggerCustomType)) {
            _tmpTriggerCustomType = null
          } else {
            _tmpTriggerCustomType = _stmt.getText(_columnIndexOfTriggerCustomType)
          }
          val _tmpMatchingCustomType: String?
          if (_stmt.isNull(_columnIndexOfMatchingCustomType)) {
            _tmpMatchingCustomType = null
          } else {
            _tmpMatchingCustomType = _stmt.getText(_columnIndexOfMatchingCustomType)
          }
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpCustomSource: String?
          if (_stmt.isNull(_columnIndexOfCustomSource)) {
            _tmpCustomSource = null
          } else {
            _tmpCustomSource = _stmt.getText(_columnIndexOfCustomSource)
          }
          val _tmpSignificance: Int
          // Read as a Long and narrowed with toInt, the reverse of the toLong used when binding.
          _tmpSignificance = _stmt.getLong(_columnIndexOfSignificance).toInt()
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpLocationNormalizedKey: String?
          if (_stmt.isNull(_columnIndexOfLocationNormalizedKey)) {
            _tmpLocationNormalizedKey = null
          } else {
            _tmpLocationNormalizedKey = _stmt.getText(_columnIndexOfLocationNormalizedKey)
          }
          // The 19 arguments are positional and must follow SynchronicityEntryEntity's parameter
          // order. The same call is repeated in every method that reads full entries.
          _tmpEntry =
              SynchronicityEntryEntity(_tmpId,_tmpEventAtEpochMs,_tmpEventZoneId,_tmpCreatedAtEpochMs,_tmpModifiedAtEpochMs,_tmpTriggerEvent,_tmpMatchingEvent,_tmpTimeGapCategoryKey,_tmpCustomTimeGapMs,_tmpTypeKey,_tmpMatchingTypeKey,_tmpTriggerCustomType,_tmpMatchingCustomType,_tmpSourceKey,_tmpCustomSource,_tmpSignificance,_tmpNotes,_tmpLocationText,_tmpLocationNormalizedKey)
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          val _tmpTagLinksCollection: MutableList<EntryTagLink>
          // getValue cannot miss here, because the first pass stored a list under every id the
          // second pass reads. The cast only restores the declared type, and the list is the same
          // object the relation fetch added links to.
          _tmpTagLinksCollection =
              _collectionTagLinks.getValue(_tmpKey_2) as MutableList<EntryTagLink>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          val _tmpPersonLinksCollection: MutableList<EntryPersonLink>
          _tmpPersonLinksCollection =
              _collectionPersonLinks.getValue(_tmpKey_3) as MutableList<EntryPersonLink>
          _item =
              EntryWithRelations(_tmpEntry,_tmpTagLinksCollection,_tmpPersonLinksCollection)
          _result.add(_item)
        }
        // This list becomes the Flow's next value, and an empty table yields an empty list.
        _result
      } finally {
        // The statement is closed even when a column lookup or a step throws, so a failed query
        // does not leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same two-pass load as observeRecent but with no row limit. Every emission therefore
   * loads all entries with all of their links.
   */
  public override fun observeOrdered(): Flow<List<EntryWithRelations>> {
    val _sql: String = """
        |
        |        SELECT * FROM synchronicity_entries
        |        ORDER BY event_at_epoch_ms DESC, created_at_epoch_ms DESC, id DESC
        |        
        """.trimMargin()
    // Re-emits the full ordered list after any change to entries, links, tags or people, including
    // changes that only touch a tag's display name.
    return createFlow(__db, true, arrayOf("tags", "entry_tag_cross_ref", "people",
        "entry_person_cross_ref", "synchronicity_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "event_at_epoch_ms")
        val _columnIndexOfEventZoneId: Int = getColumnIndexOrThrow(_stmt, "event_zone_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        val _columnIndexOfModifiedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "modified_at_epoch_ms")
        val _columnIndexOfTriggerEvent: Int = getColumnIndexOrThrow(_stmt, "trigger_event")
        val _columnIndexOfMatchingEvent: Int = getColumnIndexOrThrow(_stmt, "matching_event")
        val _columnIndexOfTimeGapCategoryKey: Int = getColumnIndexOrThrow(_stmt,
            "time_gap_category_key")
        val _columnIndexOfCustomTimeGapMs: Int = getColumnIndexOrThrow(_stmt, "custom_time_gap_ms")
        val _columnIndexOfTypeKey: Int = getColumnIndexOrThrow(_stmt, "type_key")
        val _columnIndexOfMatchingTypeKey: Int = getColumnIndexOrThrow(_stmt, "matching_type_key")
        val _columnIndexOfTriggerCustomType: Int = getColumnIndexOrThrow(_stmt,
            "trigger_custom_type")
        val _columnIndexOfMatchingCustomType: Int = getColumnIndexOrThrow(_stmt,
            "matching_custom_type")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "source_key")
        val _columnIndexOfCustomSource: Int = getColumnIndexOrThrow(_stmt, "custom_source")
        val _columnIndexOfSignificance: Int = getColumnIndexOrThrow(_stmt, "significance")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "location_text")
        val _columnIndexOfLocationNormalizedKey: Int = getColumnIndexOrThrow(_stmt,
            "location_normalized_key")
        val _collectionTagLinks: ArrayMap<String, MutableList<EntryTagLink>> =
            ArrayMap<String, MutableList<EntryTagLink>>()
        val _collectionPersonLinks: ArrayMap<String, MutableList<EntryPersonLink>> =
            ArrayMap<String, MutableList<EntryPersonLink>>()
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionTagLinks.containsKey(_tmpKey)) {
            _collectionTagLinks.put(_tmpKey, mutableListOf<EntryTagLink>())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionPersonLinks.containsKey(_tmpKey_1)) {
            _collectionPersonLinks.put(_tmpKey_1, mutableListOf<EntryPersonLink>())
          }
        }
        _stmt.reset()
        __fetchRelationshipentryTagCrossRefAscomMeldeliaAppDataLocalRelationEntryTagLink(_connection,
            _collectionTagLinks)
        __fetchRelationshipentryPersonCrossRefAscomMeldeliaAppDataLocalRelationEntryPersonLink(_connection,
            _collectionPersonLinks)
        val _result: MutableList<EntryWithRelations> = mutableListOf<EntryWithRelations>()
        while (_stmt.step()) {
          val _item: EntryWithRelations
          val _tmpEntry: SynchronicityEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventAtEpochMs: Long
          _tmpEventAtEpochMs = _stmt.getLong(_columnIndexOfEventAtEpochMs)
          val _tmpEventZoneId: String
          _tmpEventZoneId = _stmt.getText(_columnIndexOfEventZoneId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpModifiedAtEpochMs: Long
          _tmpModifiedAtEpochMs = _stmt.getLong(_columnIndexOfModifiedAtEpochMs)
          val _tmpTriggerEvent: String
          _tmpTriggerEvent = _stmt.getText(_columnIndexOfTriggerEvent)
          val _tmpMatchingEvent: String
          _tmpMatchingEvent = _stmt.getText(_columnIndexOfMatchingEvent)
          val _tmpTimeGapCategoryKey: String
          _tmpTimeGapCategoryKey = _stmt.getText(_columnIndexOfTimeGapCategoryKey)
          val _tmpCustomTimeGapMs: Long?
          if (_stmt.isNull(_columnIndexOfCustomTimeGapMs)) {
            _tmpCustomTimeGapMs = null
          } else {
            _tmpCustomTimeGapMs = _stmt.getLong(_columnIndexOfCustomTimeGapMs)
          }
          val _tmpTypeKey: String
          _tmpTypeKey = _stmt.getText(_columnIndexOfTypeKey)
          val _tmpMatchingTypeKey: String
          _tmpMatchingTypeKey = _stmt.getText(_columnIndexOfMatchingTypeKey)
          val _tmpTriggerCustomType: String?
          if (_stmt.isNull(_columnIndexOfTriggerCustomType)) {
            _tmpTriggerCustomType = null
          } else {
            _tmpTriggerCustomType = _stmt.getText(_columnIndexOfTriggerCustomType)
          }
          val _tmpMatchingCustomType: String?
          if (_stmt.isNull(_columnIndexOfMatchingCustomType)) {
            _tmpMatchingCustomType = null
          } else {
            _tmpMatchingCustomType = _stmt.getText(_columnIndexOfMatchingCustomType)
          }
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpCustomSource: String?
          if (_stmt.isNull(_columnIndexOfCustomSource)) {
            _tmpCustomSource = null
          } else {
            _tmpCustomSource = _stmt.getText(_columnIndexOfCustomSource)
          }
          val _tmpSignificance: Int
          _tmpSignificance = _stmt.getLong(_columnIndexOfSignificance).toInt()
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpLocationNormalizedKey: String?
          if (_stmt.isNull(_columnIndexOfLocationNormalizedKey)) {
            _tmpLocationNormalizedKey = null
          } else {
            _tmpLocationNormalizedKey = _stmt.getText(_columnIndexOfLocationNormalizedKey)
          }
          _tmpEntry =
              SynchronicityEntryEntity(_tmpId,_tmpEventAtEpochMs,_tmpEventZoneId,_tmpCreatedAtEpochMs,_tmpModifiedAtEpochMs,_tmpTriggerEvent,_tmpMatchingEvent,_tmpTimeGapCategoryKey,_tmpCustomTimeGapMs,_tmpTypeKey,_tmpMatchingTypeKey,_tmpTriggerCustomType,_tmpMatchingCustomType,_tmpSourceKey,_tmpCustomSource,_tmpSignificance,_tmpNotes,_tmpLocationText,_tmpLocationNormalizedKey)
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          val _tmpTagLinksCollection: MutableList<EntryTagLink>
          _tmpTagLinksCollection =
              _collectionTagLinks.getValue(_tmpKey_2) as MutableList<EntryTagLink>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          val _tmpPersonLinksCollection: MutableList<EntryPersonLink>
          _tmpPersonLinksCollection =
              _collectionPersonLinks.getValue(_tmpKey_3) as MutableList<EntryPersonLink>
          _item =
              EntryWithRelations(_tmpEntry,_tmpTagLinksCollection,_tmpPersonLinksCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of the list that observeOrdered streams, for callers that need a single
   * snapshot.
   */
  public override suspend fun getOrdered(): List<EntryWithRelations> {
    val _sql: String = """
        |
        |        SELECT * FROM synchronicity_entries
        |        ORDER BY event_at_epoch_ms DESC, created_at_epoch_ms DESC, id DESC
        |        
        """.trimMargin()
    // Read-only true and transaction true run both passes and the relation queries in one read
    // transaction, so all of them see the same committed data.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "event_at_epoch_ms")
        val _columnIndexOfEventZoneId: Int = getColumnIndexOrThrow(_stmt, "event_zone_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        val _columnIndexOfModifiedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "modified_at_epoch_ms")
        val _columnIndexOfTriggerEvent: Int = getColumnIndexOrThrow(_stmt, "trigger_event")
        val _columnIndexOfMatchingEvent: Int = getColumnIndexOrThrow(_stmt, "matching_event")
        val _columnIndexOfTimeGapCategoryKey: Int = getColumnIndexOrThrow(_stmt,
            "time_gap_category_key")
        val _columnIndexOfCustomTimeGapMs: Int = getColumnIndexOrThrow(_stmt, "custom_time_gap_ms")
        val _columnIndexOfTypeKey: Int = getColumnIndexOrThrow(_stmt, "type_key")
        val _columnIndexOfMatchingTypeKey: Int = getColumnIndexOrThrow(_stmt, "matching_type_key")
        val _columnIndexOfTriggerCustomType: Int = getColumnIndexOrThrow(_stmt,
            "trigger_custom_type")
        val _columnIndexOfMatchingCustomType: Int = getColumnIndexOrThrow(_stmt,
            "matching_custom_type")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "source_key")
        val _columnIndexOfCustomSource: Int = getColumnIndexOrThrow(_stmt, "custom_source")
        val _columnIndexOfSignificance: Int = getColumnIndexOrThrow(_stmt, "significance")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "location_text")
        val _columnIndexOfLocationNormalizedKey: Int = getColumnIndexOrThrow(_stmt,
            "location_normalized_key")
        val _collectionTagLinks: ArrayMap<String, MutableList<EntryTagLink>> =
            ArrayMap<String, MutableList<EntryTagLink>>()
        val _collectionPersonLinks: ArrayMap<String, MutableList<EntryPersonLink>> =
            ArrayMap<String, MutableList<EntryPersonLink>>()
        // Seeds one empty tag list and one empty person list per entry id before any link is read.
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionTagLinks.containsKey(_tmpKey)) {
            _collectionTagLinks.put(_tmpKey, mutableListOf<EntryTagLink>())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionPersonLinks.containsKey(_tmpKey_1)) {
            _collectionPersonLinks.put(_tmpKey_1, mutableListOf<EntryPersonLink>())
          }
        }
        // Rewinds for the second pass. No values are bound, since this query has no placeholders.
        _stmt.reset()
        __fetchRelationshipentryTagCrossRefAscomMeldeliaAppDataLocalRelationEntryTagLink(_connection,
            _collectionTagLinks)
        __fetchRelationshipentryPersonCrossRefAscomMeldeliaAppDataLocalRelationEntryPersonLink(_connection,
            _collectionPersonLinks)
        val _result: MutableList<EntryWithRelations> = mutableListOf<EntryWithRelations>()
        while (_stmt.step()) {
          val _item: EntryWithRelations
          val _tmpEntry: SynchronicityEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventAtEpochMs: Long
          _tmpEventAtEpochMs = _stmt.getLong(_columnIndexOfEventAtEpochMs)
          val _tmpEventZoneId: String
          _tmpEventZoneId = _stmt.getText(_columnIndexOfEventZoneId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpModifiedAtEpochMs: Long
          _tmpModifiedAtEpochMs = _stmt.getLong(_columnIndexOfModifiedAtEpochMs)
          val _tmpTriggerEvent: String
          _tmpTriggerEvent = _stmt.getText(_columnIndexOfTriggerEvent)
          val _tmpMatchingEvent: String
          _tmpMatchingEvent = _stmt.getText(_columnIndexOfMatchingEvent)
          val _tmpTimeGapCategoryKey: String
          _tmpTimeGapCategoryKey = _stmt.getText(_columnIndexOfTimeGapCategoryKey)
          val _tmpCustomTimeGapMs: Long?
          if (_stmt.isNull(_columnIndexOfCustomTimeGapMs)) {
            _tmpCustomTimeGapMs = null
          } else {
            _tmpCustomTimeGapMs = _stmt.getLong(_columnIndexOfCustomTimeGapMs)
          }
          val _tmpTypeKey: String
          _tmpTypeKey = _stmt.getText(_columnIndexOfTypeKey)
          val _tmpMatchingTypeKey: String
          _tmpMatchingTypeKey = _stmt.getText(_columnIndexOfMatchingTypeKey)
          val _tmpTriggerCustomType: String?
          if (_stmt.isNull(_columnIndexOfTriggerCustomType)) {
            _tmpTriggerCustomType = null
          } else {
            _tmpTriggerCustomType = _stmt.getText(_columnIndexOfTriggerCustomType)
          }
          val _tmpMatchingCustomType: String?
          if (_stmt.isNull(_columnIndexOfMatchingCustomType)) {
            _tmpMatchingCustomType = null
          } else {
            _tmpMatchingCustomType = _stmt.getText(_columnIndexOfMatchingCustomType)
          }
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpCustomSource: String?
          if (_stmt.isNull(_columnIndexOfCustomSource)) {
            _tmpCustomSource = null
          } else {
            _tmpCustomSource = _stmt.getText(_columnIndexOfCustomSource)
          }
          val _tmpSignificance: Int
          _tmpSignificance = _stmt.getLong(_columnIndexOfSignificance).toInt()
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpLocationNormalizedKey: String?
          if (_stmt.isNull(_columnIndexOfLocationNormalizedKey)) {
            _tmpLocationNormalizedKey = null
          } else {
            _tmpLocationNormalizedKey = _stmt.getText(_columnIndexOfLocationNormalizedKey)
          }
          _tmpEntry =
              SynchronicityEntryEntity(_tmpId,_tmpEventAtEpochMs,_tmpEventZoneId,_tmpCreatedAtEpochMs,_tmpModifiedAtEpochMs,_tmpTriggerEvent,_tmpMatchingEvent,_tmpTimeGapCategoryKey,_tmpCustomTimeGapMs,_tmpTypeKey,_tmpMatchingTypeKey,_tmpTriggerCustomType,_tmpMatchingCustomType,_tmpSourceKey,_tmpCustomSource,_tmpSignificance,_tmpNotes,_tmpLocationText,_tmpLocationNormalizedKey)
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          val _tmpTagLinksCollection: MutableList<EntryTagLink>
          _tmpTagLinksCollection =
              _collectionTagLinks.getValue(_tmpKey_2) as MutableList<EntryTagLink>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          val _tmpPersonLinksCollection: MutableList<EntryPersonLink>
          _tmpPersonLinksCollection =
              _collectionPersonLinks.getValue(_tmpKey_3) as MutableList<EntryPersonLink>
          _item =
              EntryWithRelations(_tmpEntry,_tmpTagLinksCollection,_tmpPersonLinksCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the subset of the given ids that exist as entries. Ids with no row are simply absent,
   * and the result order follows SQLite's output, not the input list.
   */
  public override suspend fun getExistingIds(ids: List<String>): List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id FROM synchronicity_entries WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends one ? per id, so three ids give "IN (?,?,?)". The SQL is built outside the read, and
    // its size comes from the same list that is bound below.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Read-only, without a transaction, because a single SELECT needs none.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order to slots 1 through n. The placeholder count and this loop
        // both come from ids, so they always agree.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf<String>()
        // Column 0 is id, the only column selected.
        while (_stmt.step()) {
          val _item_1: String
          _item_1 = _stmt.getText(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Tells whether a row with this id exists without loading any of its columns.
   */
  public override suspend fun containsEntry(id: String): Boolean {
    // EXISTS always produces exactly one row, holding 1 when a match exists and 0 otherwise.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM synchronicity_entries WHERE id = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        // Any non-zero value counts as true. The else branch returns false if step yields no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads one entry with all its links, or returns null when no row has this id.
   */
  public override suspend fun getWithRelations(id: String): EntryWithRelations? {
    val _sql: String = "SELECT * FROM synchronicity_entries WHERE id = ?"
    // Even for one row, the two-pass load is used so that the shared relation fetchers fill its
    // lists. The read transaction keeps the entry and its links consistent.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "event_at_epoch_ms")
        val _columnIndexOfEventZoneId: Int = getColumnIndexOrThrow(_stmt, "event_zone_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        val _columnIndexOfModifiedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "modified_at_epoch_ms")
        val _columnIndexOfTriggerEvent: Int = getColumnIndexOrThrow(_stmt, "trigger_event")
        val _columnIndexOfMatchingEvent: Int = getColumnIndexOrThrow(_stmt, "matching_event")
        val _columnIndexOfTimeGapCategoryKey: Int = getColumnIndexOrThrow(_stmt,
            "time_gap_category_key")
        val _columnIndexOfCustomTimeGapMs: Int = getColumnIndexOrThrow(_stmt, "custom_time_gap_ms")
        val _columnIndexOfTypeKey: Int = getColumnIndexOrThrow(_stmt, "type_key")
        val _columnIndexOfMatchingTypeKey: Int = getColumnIndexOrThrow(_stmt, "matching_type_key")
        val _columnIndexOfTriggerCustomType: Int = getColumnIndexOrThrow(_stmt,
            "trigger_custom_type")
        val _columnIndexOfMatchingCustomType: Int = getColumnIndexOrThrow(_stmt,
            "matching_custom_type")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "source_key")
        val _columnIndexOfCustomSource: Int = getColumnIndexOrThrow(_stmt, "custom_source")
        val _columnIndexOfSignificance: Int = getColumnIndexOrThrow(_stmt, "significance")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "location_text")
        val _columnIndexOfLocationNormalizedKey: Int = getColumnIndexOrThrow(_stmt,
            "location_normalized_key")
        val _collectionTagLinks: ArrayMap<String, MutableList<EntryTagLink>> =
            ArrayMap<String, MutableList<EntryTagLink>>()
        val _collectionPersonLinks: ArrayMap<String, MutableList<EntryPersonLink>> =
            ArrayMap<String, MutableList<EntryPersonLink>>()
        // For a missing id this loop runs zero times, the maps stay empty, and the relation
        // fetchers return at once.
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionTagLinks.containsKey(_tmpKey)) {
            _collectionTagLinks.put(_tmpKey, mutableListOf<EntryTagLink>())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionPersonLinks.containsKey(_tmpKey_1)) {
            _collectionPersonLinks.put(_tmpKey_1, mutableListOf<EntryPersonLink>())
          }
        }
        _stmt.reset()
        __fetchRelationshipentryTagCrossRefAscomMeldeliaAppDataLocalRelationEntryTagLink(_connection,
            _collectionTagLinks)
        __fetchRelationshipentryPersonCrossRefAscomMeldeliaAppDataLocalRelationEntryPersonLink(_connection,
            _collectionPersonLinks)
        // Only the first row is read. Any further rows with the same id would be ignored.
        val _result: EntryWithRelations?
        if (_stmt.step()) {
          val _tmpEntry: SynchronicityEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventAtEpochMs: Long
          _tmpEventAtEpochMs = _stmt.getLong(_columnIndexOfEventAtEpochMs)
          val _tmpEventZoneId: String
          _tmpEventZoneId = _stmt.getText(_columnIndexOfEventZoneId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpModifiedAtEpochMs: Long
          _tmpModifiedAtEpochMs = _stmt.getLong(_columnIndexOfModifiedAtEpochMs)
          val _tmpTriggerEvent: String
          _tmpTriggerEvent = _stmt.getText(_columnIndexOfTriggerEvent)
          val _tmpMatchingEvent: String
          _tmpMatchingEvent = _stmt.getText(_columnIndexOfMatchingEvent)
          val _tmpTimeGapCategoryKey: String
          _tmpTimeGapCategoryKey = _stmt.getText(_columnIndexOfTimeGapCategoryKey)
          val _tmpCustomTimeGapMs: Long?
          if (_stmt.isNull(_columnIndexOfCustomTimeGapMs)) {
            _tmpCustomTimeGapMs = null
          } else {
            _tmpCustomTimeGapMs = _stmt.getLong(_columnIndexOfCustomTimeGapMs)
          }
          val _tmpTypeKey: String
          _tmpTypeKey = _stmt.getText(_columnIndexOfTypeKey)
          val _tmpMatchingTypeKey: String
          _tmpMatchingTypeKey = _stmt.getText(_columnIndexOfMatchingTypeKey)
          val _tmpTriggerCustomType: String?
          if (_stmt.isNull(_columnIndexOfTriggerCustomType)) {
            _tmpTriggerCustomType = null
          } else {
            _tmpTriggerCustomType = _stmt.getText(_columnIndexOfTriggerCustomType)
          }
          val _tmpMatchingCustomType: String?
          if (_stmt.isNull(_columnIndexOfMatchingCustomType)) {
            _tmpMatchingCustomType = null
          } else {
            _tmpMatchingCustomType = _stmt.getText(_columnIndexOfMatchingCustomType)
          }
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpCustomSource: String?
          if (_stmt.isNull(_columnIndexOfCustomSource)) {
            _tmpCustomSource = null
          } else {
            _tmpCustomSource = _stmt.getText(_columnIndexOfCustomSource)
          }
          val _tmpSignificance: Int
          _tmpSignificance = _stmt.getLong(_columnIndexOfSignificance).toInt()
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpLocationNormalizedKey: String?
          if (_stmt.isNull(_columnIndexOfLocationNormalizedKey)) {
            _tmpLocationNormalizedKey = null
          } else {
            _tmpLocationNormalizedKey = _stmt.getText(_columnIndexOfLocationNormalizedKey)
          }
          _tmpEntry =
              SynchronicityEntryEntity(_tmpId,_tmpEventAtEpochMs,_tmpEventZoneId,_tmpCreatedAtEpochMs,_tmpModifiedAtEpochMs,_tmpTriggerEvent,_tmpMatchingEvent,_tmpTimeGapCategoryKey,_tmpCustomTimeGapMs,_tmpTypeKey,_tmpMatchingTypeKey,_tmpTriggerCustomType,_tmpMatchingCustomType,_tmpSourceKey,_tmpCustomSource,_tmpSignificance,_tmpNotes,_tmpLocationText,_tmpLocationNormalizedKey)
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          val _tmpTagLinksCollection: MutableList<EntryTagLink>
          _tmpTagLinksCollection =
              _collectionTagLinks.getValue(_tmpKey_2) as MutableList<EntryTagLink>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          val _tmpPersonLinksCollection: MutableList<EntryPersonLink>
          _tmpPersonLinksCollection =
              _collectionPersonLinks.getValue(_tmpKey_3) as MutableList<EntryPersonLink>
          _result =
              EntryWithRelations(_tmpEntry,_tmpTagLinksCollection,_tmpPersonLinksCollection)
        } else {
          // No row with this id: the caller gets null, not an entry with empty lists.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The Flow version of getWithRelations. It emits null while the id has no row, and re-queries on
   * every change to the five tables, including changes that concern other entries.
   */
  public override fun observeWithRelations(id: String): Flow<EntryWithRelations?> {
    val _sql: String = "SELECT * FROM synchronicity_entries WHERE id = ?"
    // All link and lookup tables are watched, so renaming a tag also re-emits this entry.
    return createFlow(__db, true, arrayOf("tags", "entry_tag_cross_ref", "people",
        "entry_person_cross_ref", "synchronicity_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "event_at_epoch_ms")
        val _columnIndexOfEventZoneId: Int = getColumnIndexOrThrow(_stmt, "event_zone_id")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        val _columnIndexOfModifiedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "modified_at_epoch_ms")
        val _columnIndexOfTriggerEvent: Int = getColumnIndexOrThrow(_stmt, "trigger_event")
        val _columnIndexOfMatchingEvent: Int = getColumnIndexOrThrow(_stmt, "matching_event")
        val _columnIndexOfTimeGapCategoryKey: Int = getColumnIndexOrThrow(_stmt,
            "time_gap_category_key")
        val _columnIndexOfCustomTimeGapMs: Int = getColumnIndexOrThrow(_stmt, "custom_time_gap_ms")
        val _columnIndexOfTypeKey: Int = getColumnIndexOrThrow(_stmt, "type_key")
        val _columnIndexOfMatchingTypeKey: Int = getColumnIndexOrThrow(_stmt, "matching_type_key")
        val _columnIndexOfTriggerCustomType: Int = getColumnIndexOrThrow(_stmt,
            "trigger_custom_type")
        val _columnIndexOfMatchingCustomType: Int = getColumnIndexOrThrow(_stmt,
            "matching_custom_type")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "source_key")
        val _columnIndexOfCustomSource: Int = getColumnIndexOrThrow(_stmt, "custom_source")
        val _columnIndexOfSignificance: Int = getColumnIndexOrThrow(_stmt, "significance")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "location_text")
        val _columnIndexOfLocationNormalizedKey: Int = getColumnIndexOrThrow(_stmt,
            "location_normalized_key")
        val _collectionTagLinks: ArrayMap<String, MutableList<EntryTagLink>> =
            ArrayMap<String, MutableList<EntryTagLink>>()
        val _collectionPersonLinks: ArrayMap<String, MutableList<EntryPersonLink>> =
            ArrayMap<String, MutableList<EntryPersonLink>>()
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionTagLinks.containsKey(_tmpKey)) {
            _collectionTagLinks.put(_tmpKey, mutableListOf<EntryTagLink>())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionPersonLinks.containsKey(_tmpKey_1)) {
            _collectionPersonLinks.put(_tmpKey_1, mutableListOf<EntryPersonLink>())
          }
        }
        _stmt.reset()
        __fetchRelationshipentryTagCrossRefAscomMeldeliaAppDataLocalRelationEntryTagLink(_connection,
            _collectionTagLinks)
        __fetchRelationshipentryPersonCrossRefAscomMeldeliaAppDataLocalRelationEntryPersonLink(_connection,
            _collectionPersonLinks)
        // After the entry is deleted, the second pass finds no row and observers receive null.
        val _result: EntryWithRelations?
        if (_stmt.step()) {
          val _tmpEntry: SynchronicityEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventAtEpochMs: Long
          _tmpEventAtEpochMs = _stmt.getLong(_columnIndexOfEventAtEpochMs)
          val _tmpEventZoneId: String
          _tmpEventZoneId = _stmt.getText(_columnIndexOfEventZoneId)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpModifiedAtEpochMs: Long
          _tmpModifiedAtEpochMs = _stmt.getLong(_columnIndexOfModifiedAtEpochMs)
          val _tmpTriggerEvent: String
          _tmpTriggerEvent = _stmt.getText(_columnIndexOfTriggerEvent)
          val _tmpMatchingEvent: String
          _tmpMatchingEvent = _stmt.getText(_columnIndexOfMatchingEvent)
          val _tmpTimeGapCategoryKey: String
          _tmpTimeGapCategoryKey = _stmt.getText(_columnIndexOfTimeGapCategoryKey)
          val _tmpCustomTimeGapMs: Long?
          if (_stmt.isNull(_columnIndexOfCustomTimeGapMs)) {
            _tmpCustomTimeGapMs = null
          } else {
            _tmpCustomTimeGapMs = _stmt.getLong(_columnIndexOfCustomTimeGapMs)
          }
          val _tmpTypeKey: String
          _tmpTypeKey = _stmt.getText(_columnIndexOfTypeKey)
          val _tmpMatchingTypeKey: String
          _tmpMatchingTypeKey = _stmt.getText(_columnIndexOfMatchingTypeKey)
          val _tmpTriggerCustomType: String?
          if (_stmt.isNull(_columnIndexOfTriggerCustomType)) {
            _tmpTriggerCustomType = null
          } else {
            _tmpTriggerCustomType = _stmt.getText(_columnIndexOfTriggerCustomType)
          }
          val _tmpMatchingCustomType: String?
          if (_stmt.isNull(_columnIndexOfMatchingCustomType)) {
            _tmpMatchingCustomType = null
          } else {
            _tmpMatchingCustomType = _stmt.getText(_columnIndexOfMatchingCustomType)
          }
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpCustomSource: String?
          if (_stmt.isNull(_columnIndexOfCustomSource)) {
            _tmpCustomSource = null
          } else {
            _tmpCustomSource = _stmt.getText(_columnIndexOfCustomSource)
          }
          val _tmpSignificance: Int
          _tmpSignificance = _stmt.getLong(_columnIndexOfSignificance).toInt()
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpLocationNormalizedKey: String?
          if (_stmt.isNull(_columnIndexOfLocationNormalizedKey)) {
            _tmpLocationNormalizedKey = null
          } else {
            _tmpLocationNormalizedKey = _stmt.getText(_columnIndexOfLocationNormalizedKey)
          }
          _tmpEntry =
              SynchronicityEntryEntity(_tmpId,_tmpEventAtEpochMs,_tmpEventZoneId,_tmpCreatedAtEpochMs,_tmpModifiedAtEpochMs,_tmpTriggerEvent,_tmpMatchingEvent,_tmpTimeGapCategoryKey,_tmpCustomTimeGapMs,_tmpTypeKey,_tmpMatchingTypeKey,_tmpTriggerCustomType,_tmpMatchingCustomType,_tmpSourceKey,_tmpCustomSource,_tmpSignificance,_tmpNotes,_tmpLocationText,_tmpLocationNormalizedKey)
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          val _tmpTagLinksCollection: MutableList<EntryTagLink>
          _tmpTagLinksCollection =
              _collectionTagLinks.getValue(_tmpKey_2) as MutableList<EntryTagLink>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          val _tmpPersonLinksCollection: MutableList<EntryPersonLink>
          _tmpPersonLinksCollection =
              _collectionPersonLinks.getValue(_tmpKey_3) as MutableList<EntryPersonLink>
          _result =
              EntryWithRelations(_tmpEntry,_tmpTagLinksCollection,_tmpPersonLinksCollection)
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
   * Emits every custom event type sorted by normalized_key, and refreshes only when
   * custom_event_types changes.
   */
  public override fun observeCustomEventTypes(): Flow<List<CustomEventTypeEntity>> {
    val _sql: String = "SELECT * FROM custom_event_types ORDER BY normalized_key ASC"
    // false means no transaction, because this Flow runs a single query with no relation fetches.
    return createFlow(__db, false, arrayOf("custom_event_types")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalized_key")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _result: MutableList<CustomEventTypeEntity> = mutableListOf<CustomEventTypeEntity>()
        while (_stmt.step()) {
          val _item: CustomEventTypeEntity
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          _item = CustomEventTypeEntity(_tmpNormalizedKey,_tmpDisplayName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored rows for the given keys. Keys with no row are left out, and because the
   * query has no ORDER BY the result is not tied to the input order.
   */
  public override suspend fun getCustomEventTypes(normalizedKeys: List<String>):
      List<CustomEventTypeEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM custom_event_types WHERE normalized_key IN (")
    val _inputSize: Int = normalizedKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each key takes the next slot from 1 upward, matching the placeholders appended above.
        for (_item: String in normalizedKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalized_key")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _result: MutableList<CustomEventTypeEntity> = mutableListOf<CustomEventTypeEntity>()
        while (_stmt.step()) {
          val _item_1: CustomEventTypeEntity
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          _item_1 = CustomEventTypeEntity(_tmpNormalizedKey,_tmpDisplayName)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all custom sources in key order, re-queried only when custom_sources changes.
   */
  public override fun observeCustomSources(): Flow<List<CustomSourceEntity>> {
    val _sql: String = "SELECT * FROM custom_sources ORDER BY normalized_key ASC"
    return createFlow(__db, false, arrayOf("custom_sources")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalized_key")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _result: MutableList<CustomSourceEntity> = mutableListOf<CustomSourceEntity>()
        while (_stmt.step()) {
          val _item: CustomSourceEntity
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          _item = CustomSourceEntity(_tmpNormalizedKey,_tmpDisplayName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one source by exact normalized_key and returns null when none matches.
   */
  public override suspend fun getCustomSource(normalizedKey: String): CustomSourceEntity? {
    val _sql: String = "SELECT * FROM custom_sources WHERE normalized_key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, normalizedKey)
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalized_key")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        // Only the first row is read. Because source inserts replace on conflict, each key is
        // expected to hold one display name.
        val _result: CustomSourceEntity?
        if (_stmt.step()) {
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          _result = CustomSourceEntity(_tmpNormalizedKey,_tmpDisplayName)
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
   * Removes every tag link of one entry and returns how many rows were deleted. It returns 0 when
   * the entry had none.
   */
  public override suspend fun deleteTagCrossRefs(entryId: String): Int {
    val _sql: String = "DELETE FROM entry_tag_cross_ref WHERE entry_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, entryId)
        // step executes the DELETE, which produces no result rows.
        _stmt.step()
        // getTotalChangedRows reads SQLite's changes() value on this connection, which here counts
        // the rows removed by the DELETE just run.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every person link of one entry and returns how many rows were deleted.
   */
  public override suspend fun deletePersonCrossRefs(entryId: String): Int {
    val _sql: String = "DELETE FROM entry_person_cross_ref WHERE entry_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, entryId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Of the candidate keys, deletes only the tags that no link row references any more, and returns
   * the count. For example, with keys [a, b] where only b is still linked, a is deleted and 1 is
   * returned.
   */
  public override suspend fun deleteUnreferencedTags(normalizedKeys: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The newlines and indentation are part of the SQL text and have no effect on what it does.
    _stringBuilder.append("\n")
    _stringBuilder.append("        DELETE FROM tags")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE normalized_key IN (")
    val _inputSize: Int = normalizedKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND NOT EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("              SELECT 1 FROM entry_tag_cross_ref")
    _stringBuilder.append("\n")
    // The correlated subquery checks each candidate tag against the links of every entry, not just
    // one entry's links. A tag shared with another entry therefore survives.
    _stringBuilder.append("              WHERE entry_tag_cross_ref.normalized_key = tags.normalized_key")
    _stringBuilder.append("\n")
    _stringBuilder.append("          )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    // The NOT EXISTS check reads the cross-ref table when this statement runs. A tag whose links
    // are removed afterwards is not deleted by this call.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in normalizedKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One DELETE handles all candidate keys, and changes() then counts only the tags actually
        // removed.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The person counterpart of deleteUnreferencedTags. A candidate key still linked from any entry
   * is kept, and the result counts only the people actually deleted.
   */
  public override suspend fun deleteUnreferencedPeople(normalizedKeys: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        DELETE FROM people")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE normalized_key IN (")
    val _inputSize: Int = normalizedKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND NOT EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("              SELECT 1 FROM entry_person_cross_ref")
    _stringBuilder.append("\n")
    // Compares against links from every entry, so a person still shared with another entry stays
    // in the table.
    _stringBuilder.append("              WHERE entry_person_cross_ref.normalized_key = people.normalized_key")
    _stringBuilder.append("\n")
    _stringBuilder.append("          )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in normalizedKeys) {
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
   * Fills a map from normalized_key to TagEntity. Keys arrive with null values and stay null when
   * the tags table has no row for them.
   */
  private
      fun __fetchRelationshiptagsAscomMeldeliaAppDataLocalEntityTagEntity(_connection: SQLiteConnection,
      _map: ArrayMap<String, TagEntity?>) {
    val __mapKeySet: Set<String> = _map.keys
    // With no keys there is nothing to look up, so no query is built.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Above 999 keys, recursiveFetchArrayMap splits the map into smaller maps and runs this method
    // on each, which keeps every IN list within the limit checked here. false marks the values as
    // single rows rather than lists.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, false) { _tmpMap ->
        __fetchRelationshiptagsAscomMeldeliaAppDataLocalEntityTagEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The explicit column list fixes the positions, which is why indices 0 and 1 are used below
    // instead of name lookups.
    _stringBuilder.append("SELECT `normalized_key`,`display_name` FROM `tags` WHERE `normalized_key` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // getColumnIndex returns -1 when the column is absent. Returning inside the try still closes
      // the statement in the finally block.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "normalized_key")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfNormalizedKey: Int = 0
      val _columnIndexOfDisplayName: Int = 1
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // Only requested keys are written, and put replaces the null placeholder with the loaded
        // tag.
        if (_map.containsKey(_tmpKey)) {
          val _item_1: TagEntity
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          _item_1 = TagEntity(_tmpNormalizedKey,_tmpDisplayName)
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * For each entry id in the map, appends one EntryTagLink per cross-ref row. Each link is paired
   * with its TagEntity, which the tags fetcher loads in one batch.
   */
  private
      fun __fetchRelationshipentryTagCrossRefAscomMeldeliaAppDataLocalRelationEntryTagLink(_connection: SQLiteConnection,
      _map: ArrayMap<String, MutableList<EntryTagLink>>) {
    val __mapKeySet: Set<String> = _map.keys
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Chunks oversized maps the same way as the tags fetcher. true marks the values as lists that
    // collect several links per key.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipentryTagCrossRefAscomMeldeliaAppDataLocalRelationEntryTagLink(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // One IN query covers every entry id in this chunk. There is no ORDER BY, so links are added
    // in the order SQLite returns them.
    _stringBuilder.append("SELECT `entry_id`,`normalized_key`,`position` FROM `entry_tag_cross_ref` WHERE `entry_id` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // Looked up by name to find which column carries the entry id that groups each row under its
      // map key.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "entry_id")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed positions that match the explicit column list of the SELECT above.
      val _columnIndexOfEntryId: Int = 0
      val _columnIndexOfNormalizedKey: Int = 1
      val _columnIndexOfPosition: Int = 2
      // Collects every tag key these links reference, all with null values, so the tags load in
      // one batched call instead of one query per link.
      val _collectionDictionary: ArrayMap<String, TagEntity?> = ArrayMap<String,
          TagEntity?>()
      // The first pass over the cross-ref rows only gathers keys. A key used by several links is
      // stored once.
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfNormalizedKey)
        _collectionDictionary.put(_tmpKey, null)
      }
      // Rewinds the cross-ref query for the second pass, and the bound entry ids stay in place.
      _stmt.reset()
      // Has to run before the second pass, which reads the loaded tags out of this dictionary.
      __fetchRelationshiptagsAscomMeldeliaAppDataLocalEntityTagEntity(_connection,
          _collectionDictionary)
      while (_stmt.step()) {
        val _tmpKey_1: String
        _tmpKey_1 = _stmt.getText(_itemKeyIndex)
        // A row is only added when its entry id has a list in the map, and a null lookup skips it.
        val _tmpRelation: MutableList<EntryTagLink>? = _map.get(_tmpKey_1)
        if (_tmpRelation != null) {
          val _item_1: EntryTagLink
          val _tmpCrossRef: EntryTagCrossRefEntity
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpPosition: Int
          // position is read as a Long and narrowed to Int. It is stored in the link but not used
          // to sort the list here.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _tmpCrossRef = EntryTagCrossRefEntity(_tmpEntryId,_tmpNormalizedKey,_tmpPosition)
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfNormalizedKey)
          // Null when the cross-ref names a key that has no tags row. The link is still added,
          // carrying a null tag.
          val _tmpDictionary: TagEntity?
          _tmpDictionary = _collectionDictionary.get(_tmpKey_2)
          _item_1 = EntryTagLink(_tmpCrossRef,_tmpDictionary)
          // Adds to the list that the calling query seeded, which is why the caller sees the links
          // without any value being returned.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * The person counterpart of the tag fetcher. It fills a map from normalized_key to PersonEntity
   * and leaves null for keys missing from people.
   */
  private
      fun __fetchRelationshippeopleAscomMeldeliaAppDataLocalEntityPersonEntity(_connection: SQLiteConnection,
      _map: ArrayMap<String, PersonEntity?>) {
    val __mapKeySet: Set<String> = _map.keys
    if (__mapKeySet.isEmpty()) {
      return
    }
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, false) { _tmpMap ->
        __fetchRelationshippeopleAscomMeldeliaAppDataLocalEntityPersonEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `normalized_key`,`display_name` FROM `people` WHERE `normalized_key` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "normalized_key")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfNormalizedKey: Int = 0
      val _columnIndexOfDisplayName: Int = 1
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        if (_map.containsKey(_tmpKey)) {
          val _item_1: PersonEntity
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          _item_1 = PersonEntity(_tmpNormalizedKey,_tmpDisplayName)
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * The person-link counterpart of the tag-link fetcher. It maps entry id to a list of
   * EntryPersonLink and loads each link's PersonEntity in one batched call.
   */
  private
      fun __fetchRelationshipentryPersonCrossRefAscomMeldeliaAppDataLocalRelationEntryPersonLink(_connection: SQLiteConnection,
      _map: ArrayMap<String, MutableList<EntryPersonLink>>) {
    val __mapKeySet: Set<String> = _map.keys
    if (__mapKeySet.isEmpty()) {
      return
    }
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipentryPersonCrossRefAscomMeldeliaAppDataLocalRelationEntryPersonLink(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `entry_id`,`normalized_key`,`position` FROM `entry_person_cross_ref` WHERE `entry_id` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "entry_id")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfEntryId: Int = 0
      val _columnIndexOfNormalizedKey: Int = 1
      val _columnIndexOfPosition: Int = 2
      // Gathers each distinct person key referenced by these links, which is then loaded through
      // the people fetcher.
      val _collectionDictionary: ArrayMap<String, PersonEntity?> = ArrayMap<String,
          PersonEntity?>()
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfNormalizedKey)
        _collectionDictionary.put(_tmpKey, null)
      }
      _stmt.reset()
      // Runs before the second pass so that each link can read its loaded person from the
      // dictionary.
      __fetchRelationshippeopleAscomMeldeliaAppDataLocalEntityPersonEntity(_connection,
          _collectionDictionary)
      while (_stmt.step()) {
        val _tmpKey_1: String
        _tmpKey_1 = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<EntryPersonLink>? = _map.get(_tmpKey_1)
        if (_tmpRelation != null) {
          val _item_1: EntryPersonLink
          val _tmpCrossRef: EntryPersonCrossRefEntity
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _tmpCrossRef = EntryPersonCrossRefEntity(_tmpEntryId,_tmpNormalizedKey,_tmpPosition)
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpDictionary: PersonEntity?
          _tmpDictionary = _collectionDictionary.get(_tmpKey_2)
          // The link keeps its cross-ref row even when the person lookup came back null.
          _item_1 = EntryPersonLink(_tmpCrossRef,_tmpDictionary)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * The companion object exposes only the converter list below.
   */
  public companion object {
    /**
     * Lists the type converter classes this DAO depends on. It is empty because every column maps
     * directly to a String, Long or Int.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
