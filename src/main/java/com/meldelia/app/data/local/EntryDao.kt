/*
 * Room data-access interface for stored entries, their links to tags and people, and the custom
 * event types and custom sources. Reads come in two forms: Flow queries that re-emit whenever the
 * queried tables change, and suspend one-shot reads. The prune queries only remove a tag or person
 * once no cross-ref row points at it, so they remove anything only after the matching cross-refs
 * are gone.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.meldelia.app.data.local.entity.CustomEventTypeEntity
import com.meldelia.app.data.local.entity.CustomSourceEntity
import com.meldelia.app.data.local.entity.EntryPersonCrossRefEntity
import com.meldelia.app.data.local.entity.EntryTagCrossRefEntity
import com.meldelia.app.data.local.entity.PersonEntity
import com.meldelia.app.data.local.entity.SynchronicityEntryEntity
import com.meldelia.app.data.local.entity.TagEntity
import com.meldelia.app.data.local.relation.EntryWithRelations
import kotlinx.coroutines.flow.Flow

@Dao
interface EntryDao {
    @Transaction
    @Query("SELECT * FROM synchronicity_entries ORDER BY capturedAtEpochMs DESC")
    fun observeOrdered(): Flow<List<EntryWithRelations>>

    @Transaction
    @Query("SELECT * FROM synchronicity_entries ORDER BY capturedAtEpochMs DESC")
    suspend fun getOrdered(): List<EntryWithRelations>

    /**
     * Keeps the same newest-first order and cuts it at limit rows; for example, a limit of 5 with
     * 12 stored entries emits the five latest.
     */
    @Transaction
    @Query("SELECT * FROM synchronicity_entries ORDER BY capturedAtEpochMs DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<EntryWithRelations>>

    /**
     * Emits null while no entry has this id, and emits again when the entry or its related rows
     * change.
     */
    @Transaction
    @Query("SELECT * FROM synchronicity_entries WHERE entryId = :id")
    fun observeWithRelations(id: String): Flow<EntryWithRelations?>

    @Transaction
    @Query("SELECT * FROM synchronicity_entries WHERE entryId = :id")
    suspend fun getWithRelations(id: String): EntryWithRelations?

    @Query("SELECT EXISTS(SELECT 1 FROM synchronicity_entries WHERE entryId = :id)")
    suspend fun containsEntry(id: String): Boolean

    /**
     * Returns only the ids that are already stored; for example, [a, b, c] with only b stored
     * gives [b].
     */
    @Query("SELECT entryId FROM synchronicity_entries WHERE entryId IN (:ids)")
    suspend fun getExistingIds(ids: List<String>): List<String>

    /**
     * ABORT makes an insert with an entryId that already exists fail with a constraint exception
     * instead of overwriting the stored entry.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertEntry(entry: SynchronicityEntryEntity)

    /**
     * Returns the number of rows changed, which is 0 when no stored row has the entity's primary
     * key.
     */
    @Update
    suspend fun updateEntry(entry: SynchronicityEntryEntity): Int

    /**
     * Returns 0 when no row has the entity's primary key.
     */
    @Delete
    suspend fun deleteEntry(entry: SynchronicityEntryEntity): Int

    /**
     * Removes only the link rows; the tags themselves stay until deleteUnreferencedTags runs.
     */
    @Query("DELETE FROM entry_tag_cross_refs WHERE entryId = :entryId")
    suspend fun deleteTagCrossRefs(entryId: String): Int

    @Query("DELETE FROM entry_person_cross_refs WHERE entryId = :entryId")
    suspend fun deletePersonCrossRefs(entryId: String): Int

    /**
     * Limits pruning to the given keys and keeps any of those tags still linked to any entry; for
     * example, with keys [x, y] where x is still linked, only y is deleted and 1 is returned.
     */
    @Query("DELETE FROM tags WHERE normalizedKey IN (:normalizedKeys) AND tagId NOT IN (SELECT DISTINCT tagId FROM entry_tag_cross_refs)")
    suspend fun deleteUnreferencedTags(normalizedKeys: List<String>): Int

    @Query("DELETE FROM people WHERE normalizedKey IN (:normalizedKeys) AND personId NOT IN (SELECT DISTINCT personId FROM entry_person_cross_refs)")
    suspend fun deleteUnreferencedPeople(normalizedKeys: List<String>): Int

    /**
     * COLLATE NOCASE sorts labels without regard to letter case.
     */
    @Query("SELECT * FROM custom_event_types ORDER BY label COLLATE NOCASE ASC")
    fun observeCustomEventTypes(): Flow<List<CustomEventTypeEntity>>

    @Query("SELECT * FROM custom_event_types WHERE normalizedLabel IN (:normalizedKeys)")
    suspend fun getCustomEventTypes(normalizedKeys: List<String>): List<CustomEventTypeEntity>

    /**
     * IGNORE skips any row whose key already exists and leaves the stored row unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCustomEventTypes(types: List<CustomEventTypeEntity>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTags(tags: List<TagEntity>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPeople(people: List<PersonEntity>)

    /**
     * A link that already exists is skipped, so adding the same tag to an entry twice keeps one
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTagCrossRefs(crossRefs: List<EntryTagCrossRefEntity>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPersonCrossRefs(crossRefs: List<EntryPersonCrossRefEntity>)

    @Query("SELECT * FROM custom_sources ORDER BY label COLLATE NOCASE ASC")
    fun observeCustomSources(): Flow<List<CustomSourceEntity>>

    /**
     * Returns null when no source has this normalized label.
     */
    @Query("SELECT * FROM custom_sources WHERE normalizedLabel = :normalizedKey LIMIT 1")
    suspend fun getCustomSource(normalizedKey: String): CustomSourceEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCustomSource(source: CustomSourceEntity)
}
