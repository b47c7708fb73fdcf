/*
 * Exercises RoomEntryRepository on real Room databases: create, observe, update, delete,
 * export/import and a migration from a hand-built version-1 file. Most tests use a fresh in-memory
 * database, and the migration test builds a file-backed one. Every database is recorded in
 * databases and closed after the test. keys() reads a dictionary table with raw SQL, bypassing the
 * repository, to show which tag and person rows remain after links change. The fixed clock keeps
 * created and modified stamps the same on every run.
 */
package com.meldelia.app.journal

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.UpdateEntryCommand
import com.meldelia.app.core.validation.EntryValidator
import com.meldelia.app.data.archive.EntryImportPreview
import com.meldelia.app.data.archive.EntryImportResult
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.local.entity.DreamOverrideEntity
import com.meldelia.app.data.repository.RoomEntryRepository
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The entry store jobs, on the Room database and repository built the way AppContainer builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JournalStoreTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val clock = Clock.fixed(Instant.parse("2025-03-01T10:00:00Z"), ZoneOffset.UTC)
    private val databases = mutableListOf<MeldeliaDatabase>()

    /**
     * Each call yields a separate empty in-memory database, so tests do not see each other's rows.
     */
    private fun memoryDb() = Room.inMemoryDatabaseBuilder(context, MeldeliaDatabase::class.java).build().also { databases += it }
    private fun repo(db: MeldeliaDatabase = memoryDb()) = RoomEntryRepository(db, EntryValidator(), clock)

    /**
     * day picks the day of month, so two entries made on different days get a defined newest-first
     * order.
     */
    private fun values(trigger: String, tags: List<String>, people: List<String>, day: Int = 1) = EntryValues(
        LocalDate.of(2025, 2, day), LocalTime.of(9, 30), "UTC", trigger, "a matching event",
        TimeGap(TimeGapCategory.Unspecified), SynchronicityType.Other, SynchronicityType.Other,
        SynchronicitySource.Other, tags, 4, "notes", "Lisbon", people,
    )

    /**
     * Rows come back sorted by key, so the assertions compare ordered lists. use closes the cursor
     * after the rows are copied out.
     */
    private fun MeldeliaDatabase.keys(table: String): List<String> =
        openHelper.readableDatabase.query("SELECT normalized_key FROM $table ORDER BY 1").use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }

    @After
    fun close() = databases.forEach { it.close() }

    @Test
    fun createStoresTheValidatedEntryWithItsTagsAndPeople() = runBlocking {
        val store = repo()
        // The trigger has outer spaces. "Birds" and "birds " reduce to the same key, so only the
        // first spelling is kept.
        val id = store.create(CreateEntryCommand(values("  A crow  ", listOf("Birds", "birds ", "Omen"), listOf("Ana"))))
        val entry = store.get(id)!!
        assertEquals("A crow", entry.triggerEvent)
        assertEquals(listOf("Birds", "Omen"), entry.tags)
        assertEquals(listOf("Ana"), entry.people)
        // 09:30 on the entry's date in the UTC zone becomes the stored instant.
        assertEquals(Instant.parse("2025-02-01T09:30:00Z"), entry.eventAt)
    }

    @Test
    fun observeRecentAndObserveEmitTheStoredEntriesNewestFirst() = runBlocking {
        val store = repo()
        val older = store.create(CreateEntryCommand(values("older", emptyList(), emptyList(), day = 1)))
        val newer = store.create(CreateEntryCommand(values("newer", emptyList(), emptyList(), day = 2)))
        assertEquals(listOf(newer, older), store.observeRecent(10).first().map { it.id })
        // A limit of 1 keeps only the newest entry.
        assertEquals(listOf(newer), store.observeRecent(1).first().map { it.id })
        assertEquals("older", store.observe(older).first()?.triggerEvent)
    }

    @Test
    fun updateRewritesLinksAndPrunesUnreferencedTagsAndPeople() = runBlocking {
        val db = memoryDb()
        val store = repo(db)
        val id = store.create(CreateEntryCommand(values("crow", listOf("a", "b"), listOf("Ana"))))
        // Update replaces the whole tag and people lists: "a" and "Ana" lose their only link.
        store.update(UpdateEntryCommand(id, values("crow again", listOf("c", "b"), listOf("Rui"))))
        val entry = store.get(id)!!
        assertEquals("crow again", entry.triggerEvent)
        // The entry keeps the order given in the update, c before b.
        assertEquals(listOf("c", "b"), entry.tags)
        // The dictionary now holds only b and c, sorted by key; "a" was pruned once unreferenced.
        assertEquals(listOf("b", "c"), db.keys("tags"))
        // "Rui" is stored under the lowercase key "rui", and "ana" is gone.
        assertEquals(listOf("rui"), db.keys("people"))
    }

    @Test
    fun deleteCascadesToLinkedRowsAndPrunesDictionaries() = runBlocking {
        val db = memoryDb()
        val store = repo(db)
        val id = store.create(CreateEntryCommand(values("crow", listOf("a"), listOf("Ana"))))
        val kept = store.create(CreateEntryCommand(values("owl", listOf("b"), emptyList())))
        // An override row tied to the entry about to be deleted, to show that delete removes it
        // too.
        db.dreamOverrideDao().upsert(DreamOverrideEntity(id, "motif_flying", "fp", "excluded"))
        store.delete(id)
        assertNull(store.get(id))
        assertEquals(listOf(kept), store.observeTimeline().first().map { it.id })
        assertEquals(emptyList<DreamOverrideEntity>(), db.dreamOverrideDao().observeAll().first())
        // Tag "b" survives because the kept entry still links to it, and "a" is pruned with its
        // only entry.
        assertEquals(listOf("b"), db.keys("tags"))
        assertEquals(emptyList<String>(), db.keys("people"))
    }

    @Test
    fun exportedEntriesImportIntoAnotherStoreAndSkipExistingIds() = runBlocking {
        val source = repo()
        source.create(CreateEntryCommand(values("crow", listOf("a"), listOf("Ana"))))
        source.create(CreateEntryCommand(values("owl", emptyList(), emptyList(), day = 3)))
        val exported = source.exportEntries()
        val target = repo()
        // prepareImport only previews: the test expects (2, 0) here, and the import that follows
        // stores both entries.
        val prepared = target.prepareImport(exported)
        assertEquals(EntryImportPreview(2, 0), prepared.preview)
        assertEquals(EntryImportResult(2, 0), target.importEntries(prepared))
        // Exporting the target gives the same data as the source's export, so import keeps every
        // field.
        assertEquals(exported, target.exportEntries())
        // Importing the same archive again stores nothing and reports both entries as skipped,
        // because their ids already exist.
        assertEquals(EntryImportResult(0, 2), target.importEntries(target.prepareImport(exported)))
    }

    @Test
    fun aVersionOneDatabaseMigratesToTwelveAndKeepsItsEntries() = runBlocking {
        // A fixed id lets the raw insert and the later repository lookup refer to the same row.
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // The file carries the name the Room builder below opens. mkdirs makes sure its folder
        // exists before SQLite creates it.
        val file = context.getDatabasePath("meldelia.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // Hand-written version-1 schema. It has no column for the matching type, which the
            // migrations have to supply.
            execSQL("CREATE TABLE synchronicity_entries (id TEXT NOT NULL, event_at_epoch_ms INTEGER NOT NULL, event_zone_id TEXT NOT NULL, created_at_epoch_ms INTEGER NOT NULL, modified_at_epoch_ms INTEGER NOT NULL, trigger_event TEXT NOT NULL, matching_event TEXT NOT NULL, time_gap_category_key TEXT NOT NULL, custom_time_gap_ms INTEGER, type_key TEXT NOT NULL, source_key TEXT NOT NULL, significance INTEGER NOT NULL, notes TEXT, location_text TEXT, location_normalized_key TEXT, PRIMARY KEY(id))")
            listOf("event_at_epoch_ms, created_at_epoch_ms, id", "modified_at_epoch_ms", "type_key", "source_key", "significance", "time_gap_category_key", "location_normalized_key").forEach {
                // Index names come from the column list, e.g. "type_key" gives
                // index_synchronicity_entries_type_key.
                execSQL("CREATE INDEX index_synchronicity_entries_${it.replace(", ", "_")} ON synchronicity_entries ($it)")
            }
            // The tags and people pairs get the same shape: a key/display dictionary and a
            // cross-ref table with cascading foreign keys.
            for ((table, dictionary) in listOf("entry_tag_cross_ref" to "tags", "entry_person_cross_ref" to "people")) {
                execSQL("CREATE TABLE $dictionary (normalized_key TEXT NOT NULL, display_name TEXT NOT NULL, PRIMARY KEY(normalized_key))")
                execSQL("CREATE TABLE $table (entry_id TEXT NOT NULL, normalized_key TEXT NOT NULL, position INTEGER NOT NULL, PRIMARY KEY(entry_id, normalized_key), FOREIGN KEY(entry_id) REFERENCES synchronicity_entries(id) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(normalized_key) REFERENCES $dictionary(normalized_key) ON UPDATE NO ACTION ON DELETE CASCADE)")
                execSQL("CREATE UNIQUE INDEX index_${table}_entry_id_position ON $table (entry_id, position)")
                execSQL("CREATE INDEX index_${table}_normalized_key_entry_id ON $table (normalized_key, entry_id)")
            }
            // Values follow the column order of the table created above.
            execSQL("INSERT INTO synchronicity_entries VALUES ('$id', 1738402200000, 'UTC', 1738402200000, 1738402200000, 'crow', 'omen', 'unspecified', NULL, 'other', 'other', 3, NULL, NULL, NULL)")
            execSQL("INSERT INTO tags VALUES ('birds', 'Birds')")
            execSQL("INSERT INTO entry_tag_cross_ref VALUES ('$id', 'birds', 0)")
            // Setting the SQLite user version to 1 makes Room treat the file as version 1 and run
            // every migration up to 12.
            version = 1
            close()
        }
        // with brings the migration objects on MeldeliaDatabase into scope, so they can be listed
        // without a prefix.
        val db = with(MeldeliaDatabase) {
            Room.databaseBuilder(context, MeldeliaDatabase::class.java, "meldelia.db").addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
            ).build()
        }.also { databases += it }
        val entry = repo(db).get(id)!!
        assertEquals(listOf("Birds"), entry.tags)
        // The version-1 row had no matching type, and after migration it reads as Other.
        assertEquals(SynchronicityType.Other, entry.matchingType)
        assertEquals(12, db.openHelper.readableDatabase.version)
    }
}
