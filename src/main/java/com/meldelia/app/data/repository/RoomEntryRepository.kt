/*
 * Room-backed storage for entries, serving both the entry repository and the archive repository
 * contracts. Reads map DAO aggregates through EntryMapper and classify SQLite failures as
 * StorageException.Read. Writes validate first, then run inside a Room transaction that works in a
 * fixed order: it resolves custom event types and sources into dictionary rows, writes the entry
 * with its tag and person dictionaries and links, and then prunes the tag and person keys it
 * touched. Archive export and import turn storage failures into a generic
 * EntryArchiveException.Storage. Coroutine cancellation is rethrown unchanged on every path.
 */
package com.meldelia.app.data.repository

import android.database.SQLException
import android.util.Log
import androidx.room.withTransaction
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.UpdateEntryCommand
import com.meldelia.app.core.validation.EntryValidationException
import com.meldelia.app.core.validation.EntryValidator
import com.meldelia.app.core.validation.ValidatedEntryValues
import com.meldelia.app.core.validation.normalizeIdentity
import com.meldelia.app.core.validation.unicodeCodePointCount
import com.meldelia.app.data.archive.EntryArchiveException
import com.meldelia.app.data.archive.EntryArchiveRepository
import com.meldelia.app.data.archive.EntryImportPreview
import com.meldelia.app.data.archive.EntryImportResult
import com.meldelia.app.data.archive.PreparedArchiveEntry
import com.meldelia.app.data.archive.PreparedEntryImport
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.local.entity.CustomEventTypeEntity
import com.meldelia.app.data.local.entity.CustomSourceEntity
import com.meldelia.app.data.local.relation.EntryWithRelations
import java.time.Clock
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Copies into a fresh ArrayList before wrapping, so later changes to the receiver do not show
 * through and the result rejects mutation.
 */
internal fun <T> List<T>.immutableListSnapshot(): List<T> =
    Collections.unmodifiableList(ArrayList(this))

/** Maps SQLite read failures to [StorageException.Read]; other failures pass through. */
internal fun classifyReadFailure(cause: Throwable): Throwable =
    when {
        // Cancellation must propagate untouched, and an already classified NotFound or CorruptData
        // must not be relabelled as a generic read failure.
        cause is CancellationException || cause is StorageException -> cause
        cause is SQLException -> StorageException.Read()
        else -> cause
    }

/** Maps SQLite write failures to the [StorageException] of the given operation; other failures pass through. */
internal fun classifyWriteFailure(
    cause: Throwable,
    operation: WriteOperation,
): Throwable =
    when {
        // Validation errors keep their issue list, and storage errors that are already classified
        // keep their specific kind.
        cause is CancellationException ||
            cause is EntryValidationException ||
            cause is StorageException -> cause
        // For example, an SQLException raised during an update becomes StorageException.Update;
        // any non-SQL exception is returned as is.
        cause is SQLException ->
            when (operation) {
                WriteOperation.Create -> StorageException.Create()
                WriteOperation.Update -> StorageException.Update()
                WriteOperation.Delete -> StorageException.Delete()
            }
        else -> cause
    }

/**
 * idGenerator must return a canonical UUID string, otherwise create fails. The default mapper
 * shares this repository's validator.
 */
class RoomEntryRepository(
    private val database: MeldeliaDatabase,
    private val validator: EntryValidator,
    private val clock: Clock,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    internal val mapper: EntryMapper = EntryMapper(validator),
) : EntryRepository, EntryArchiveRepository {
    internal val dao = database.entryDao()

    override fun observeRecent(limit: Int): Flow<List<SynchronicityEntry>> {
        // A limit of 0 or less throws IllegalArgumentException at call time, before any flow
        // exists.
        require(limit > 0) { "Recent-entry limit must be positive" }
        return dao.observeRecent(limit).mapEntries()
    }

    override fun observeTimeline(): Flow<List<SynchronicityEntry>> = dao.observeOrdered().mapEntries()

    override fun observeAllForAnalysis(): Flow<List<SynchronicityEntry>> = dao.observeOrdered().mapEntries()

    // Every aggregate is mapped eagerly, so one row the mapper rejects fails the whole snapshot.
    // That exception then goes through readFailure.
    override suspend fun getAllForAnalysisSnapshot(): List<SynchronicityEntry> = try {
        dao.getOrdered()
            .map(mapper::toDomain)
            .immutableListSnapshot()
    } catch (throwable: Throwable) {
        throw throwable.readFailure()
    }

    // Every emission re-checks all rows. One corrupt row ends the flow with CorruptData, which
    // readFailure passes through unchanged.
    override fun observeCustomEventTypes(): Flow<List<String>> =
        dao.observeCustomEventTypes()
            .map { entities -> entities.map { it.customEventTypeDisplay() } }
            .catch { throw it.readFailure() }

    override fun observeCustomSources(): Flow<List<String>> =
        dao.observeCustomSources()
            .map { entities -> entities.map { it.customSourceDisplay() } }
            .catch { throw it.readFailure() }

    // Emits null while no row has this id.
    override fun observe(id: String): Flow<SynchronicityEntry?> = dao.observeWithRelations(id)
        .mapObservedEntry()
        .catch { throw it.readFailure() }

    override suspend fun get(id: String): SynchronicityEntry? = try {
        dao.getWithRelations(id)?.let(mapper::toDomain)
    } catch (throwable: Throwable) {
        throw throwable.readFailure()
    }

    // Validation runs before the try block, so an EntryValidationException reaches the caller
    // directly.
    override suspend fun create(command: CreateEntryCommand): String {
        val validated = command.values.validate()
        return try {
            val id = idGenerator()
            // A non-canonical id raises IllegalArgumentException here. That is not an
            // SQLException, so writeFailure passes it through unchanged.
            id.requireCanonicalUuid()
            val createdAt = clock.instant().toEpochMilli()
            // The transaction ensures that the entry, its dictionary rows and its links are
            // committed together or not at all.
            database.withTransaction {
                insertValidatedEntry(
                    id = id,
                    createdAtEpochMs = createdAt,
                    modifiedAtEpochMs = createdAt,
                    values = validated,
                )
            }
            id
        } catch (throwable: Throwable) {
            throw throwable.writeFailure(WriteOperation.Create)
        }
    }

    override suspend fun update(command: UpdateEntryCommand) {
        val validated = command.values.validate()
        try {
            database.withTransaction {
                // Custom type and source rows are inserted inside the same transaction, so they
                // roll back if the entry turns out to be missing.
                val values = validated.resolveCustomEventTypes().resolveCustomSource()
                val existingAggregate = dao.getWithRelations(command.id)
                    ?.also(mapper::toDomain)
                    ?: throw StorageException.NotFound()
                val existing = existingAggregate.entry
                // The modified time never moves backwards: if the clock reads 1000 and the stored
                // value is 1500, the entry gets 1500.
                val now = maxOf(clock.instant().toEpochMilli(), existing.modifiedAtEpochMs)
                val entity = mapper.toEntity(
                    id = existing.id,
                    createdAtEpochMs = existing.createdAtEpochMs,
                    modifiedAtEpochMs = now,
                    values = values,
                )
                val tagWrite = mapper.tagWrite(existing.id, values.tags)
                val personWrite = mapper.personWrite(existing.id, values.people)
                // Old link keys are captured before the links are deleted; otherwise tags this
                // edit removes could not be pruned afterwards.
                val oldTagKeys = existingAggregate.tagLinks.map { it.crossRef.normalizedKey }
                val oldPersonKeys = existingAggregate.personLinks.map { it.crossRef.normalizedKey }

                val updated = dao.updateEntry(entity)
                // A zero row count means the entry disappeared between the read above and this
                // write.
                if (updated == 0) throw StorageException.NotFound()

                // Dictionary rows go in first, then old links are replaced wholesale by the new
                // set.
                dao.insertTags(tagWrite.dictionaries)
                dao.insertPeople(personWrite.dictionaries)
                dao.deleteTagCrossRefs(existing.id)
                dao.deletePersonCrossRefs(existing.id)
                dao.insertTagCrossRefs(tagWrite.crossRefs)
                dao.insertPersonCrossRefs(personWrite.crossRefs)
                // Pruning runs after the new links exist. For example, with old tags {a, b} and
                // new tags {b, c}, the keys a, b and c are all handed to the DAO's
                // unreferenced-tag cleanup.
                pruneTags((oldTagKeys + tagWrite.crossRefs.map { it.normalizedKey }).distinct())
                prunePeople((oldPersonKeys + personWrite.crossRefs.map { it.normalizedKey }).distinct())
            }
        } catch (throwable: Throwable) {
            throw throwable.writeFailure(WriteOperation.Update)
        }
    }

    override suspend fun delete(id: String) {
        try {
            database.withTransaction {
                // The aggregate is read first because its link keys are needed for pruning after
                // the entry row is gone.
                val aggregate = dao.getWithRelations(id)?.also(mapper::toDomain)
                    ?: throw StorageException.NotFound()
                val tagKeys = aggregate.tagLinks.map { it.crossRef.normalizedKey }.distinct()
                val personKeys = aggregate.personLinks.map { it.crossRef.normalizedKey }.distinct()
                // A zero row count means another writer removed the entry after the read above.
                if (dao.deleteEntry(aggregate.entry) == 0) throw StorageException.NotFound()
                pruneTags(tagKeys)
                prunePeople(personKeys)
            }
        } catch (throwable: Throwable) {
            throw throwable.writeFailure(WriteOperation.Delete)
        }
    }

    // Cancellation is caught first so it is never wrapped. Every other failure, including mapping
    // errors, becomes EntryArchiveException.Storage.
    override suspend fun exportEntries(): List<SynchronicityEntry> = try {
        dao.getOrdered().map(mapper::toDomain).immutableListSnapshot()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (throwable: Throwable) {
        throw throwable.archiveStorageFailure("export")
    }

    override suspend fun prepareImport(entries: List<SynchronicityEntry>): PreparedEntryImport {
        val snapshot = entries.immutableListSnapshot()
        val importedIds = snapshot.map(SynchronicityEntry::id)
        // Repeated ids inside the archive itself reject it: for example, three entries where two
        // share an id give a set of 2 against a size of 3.
        if (importedIds.toSet().size != snapshot.size) {
            throw EntryArchiveException.InvalidArchive()
        }
        try {
            // Only CorruptData from the mapper is reported as InvalidArchive; any other exception
            // propagates unchanged.
            snapshot.forEach(mapper::validateForImport)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (
            @Suppress("UNUSED_PARAMETER") corrupt: StorageException.CorruptData,
        ) {
            throw EntryArchiveException.InvalidArchive()
        }
        val prepared = snapshot.map(::PreparedArchiveEntry)
        val existingIds = try {
            // Ids are looked up in chunks, so 2000 ids run as queries of 900, 900 and 200, merged
            // into one set.
            importedIds
                .chunked(MAX_IDS_PER_QUERY)
                .flatMapTo(LinkedHashSet()) { chunk ->
                    dao.getExistingIds(chunk)
                }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            throw throwable.archiveStorageFailure("import preparation")
        }
        // For example, 10 prepared entries of which 3 already exist give a preview of 7 and 3.
        val duplicateCount = prepared.count { existingIds.contains(it.entry.id) }
        return PreparedEntryImport(
            entries = prepared,
            preview = EntryImportPreview(
                prepared.size - duplicateCount,
                duplicateCount,
            ),
        )
    }

    // An EntryArchiveException keeps its specific kind, and other Exceptions become Storage.
    // Throwables that are not Exceptions escape every catch here.
    override suspend fun importEntries(prepared: PreparedEntryImport): EntryImportResult = try {
        database.withTransaction { importPrepared(prepared) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: EntryArchiveException) {
        throw error
    } catch (throwable: Exception) {
        throw throwable.archiveStorageFailure("import")
    }

    private fun Flow<EntryWithRelations?>.mapObservedEntry(): Flow<SynchronicityEntry?> = map { aggregate ->
        aggregate?.let(mapper::toDomain)
    }

    // The catch sits after the map, so mapper failures are classified as well as DAO failures.
    private fun Flow<List<EntryWithRelations>>.mapEntries(): Flow<List<SynchronicityEntry>> = map { aggregates ->
        aggregates.map(mapper::toDomain)
    }.catch { throw it.readFailure() }

    private fun EntryValues.validate(): ValidatedEntryValues {
        val result = validator.validate(this)
        // The validator returns either validated values or the issues that explain why there are
        // none.
        return result.validatedValues ?: throw EntryValidationException(result.issues)
    }

    // Performs several DAO writes without opening its own transaction. create calls it inside one.
    internal suspend fun insertValidatedEntry(
        id: String,
        createdAtEpochMs: Long,
        modifiedAtEpochMs: Long,
        values: ValidatedEntryValues,
    ) {
        // Custom names are resolved first, so the entity and its links store the canonical
        // resolved values.
        val resolved = values.resolveCustomEventTypes().resolveCustomSource()
        val entity = mapper.toEntity(
            id = id,
            createdAtEpochMs = createdAtEpochMs,
            modifiedAtEpochMs = modifiedAtEpochMs,
            values = resolved,
        )
        val tagWrite = mapper.tagWrite(id, resolved.tags)
        val personWrite = mapper.personWrite(id, resolved.people)
        dao.insertEntry(entity)
        dao.insertTags(tagWrite.dictionaries)
        dao.insertPeople(personWrite.dictionaries)
        dao.insertTagCrossRefs(tagWrite.crossRefs)
        dao.insertPersonCrossRefs(personWrite.crossRefs)
    }

    private suspend fun pruneTags(normalizedKeys: List<String>) {
        // An empty key list skips the DAO call altogether.
        if (normalizedKeys.isNotEmpty()) dao.deleteUnreferencedTags(normalizedKeys)
    }

    private suspend fun prunePeople(normalizedKeys: List<String>) {
        if (normalizedKeys.isNotEmpty()) dao.deleteUnreferencedPeople(normalizedKeys)
    }

    private suspend fun ValidatedEntryValues.resolveCustomEventTypes(): ValidatedEntryValues {
        // Names matching a built-in type need no row. When the trigger and matching names
        // normalize to the same key, only the first is inserted.
        val requestedCustomTypes = listOfNotNull(triggerCustomType, matchingCustomType)
            .filter { builtInTypeFor(it) == null }
            .distinctBy(::normalizeIdentity)
        if (requestedCustomTypes.isNotEmpty()) {
            dao.insertCustomEventTypes(
                requestedCustomTypes.map { customType ->
                    CustomEventTypeEntity(
                        normalizedKey = normalizeIdentity(customType),
                        displayName = customType,
                    )
                },
            )
        }
        // Rows are read back after the insert, so the entry carries whatever display name is
        // stored for each key.
        val persisted = requestedCustomTypes
            .map { customType -> normalizeIdentity(customType) }
            .let { keys ->
                if (keys.isEmpty()) {
                    emptyMap()
                } else {
                    dao.getCustomEventTypes(keys).associateBy(CustomEventTypeEntity::normalizedKey)
                }
            }
        val triggerResolution = resolveEventType(persisted, type, triggerCustomType)
        val matchingResolution = resolveEventType(persisted, matchingType, matchingCustomType)
        return copy(
            type = triggerResolution.type,
            triggerCustomType = triggerResolution.customDisplayName,
            matchingType = matchingResolution.type,
            matchingCustomType = matchingResolution.customDisplayName,
        )
    }

    private fun resolveEventType(
        persisted: Map<String, CustomEventTypeEntity>,
        requested: SynchronicityType,
        customDisplay: String?,
    ): ResolvedEventType {
        // With no custom name, the requested type stands as given.
        if (customDisplay == null) return ResolvedEventType(requested, null)
        // A custom name that matches a built-in type collapses to that type and carries no custom
        // name.
        builtInTypeFor(customDisplay)?.let { builtIn -> return ResolvedEventType(builtIn, null) }
        val resolvedDisplay = persisted[normalizeIdentity(customDisplay)]
            ?.customEventTypeDisplay()
            ?: throw StorageException.CorruptData()
        return ResolvedEventType(SynchronicityType.Other, resolvedDisplay)
    }

    private fun builtInTypeFor(displayName: String): SynchronicityType? {
        val normalized = normalizeIdentity(displayName)
        // Matches by normalized storage key and returns null when no built-in type matches.
        return SynchronicityType.entries.firstOrNull { type ->
            normalizeIdentity(type.storageKey) == normalized
        }
    }

    internal fun CustomEventTypeEntity.customEventTypeDisplay(): String {
        // A stored name must be non-blank, free of surrounding whitespace, at most 64 code points
        // long, normalized to its own key, and distinct from every built-in type. For example, "
        // Dream" fails the trim check.
        if (
            displayName.isBlank() ||
            displayName != displayName.trim() ||
            displayName.unicodeCodePointCount() > 64 ||
            normalizeIdentity(displayName) != normalizedKey ||
            builtInTypeFor(displayName) != null
        ) {
            throw StorageException.CorruptData()
        }
        return displayName
    }

    private suspend fun ValidatedEntryValues.resolveCustomSource(): ValidatedEntryValues {
        // A null custom source leaves the values untouched.
        val customDisplay = customSource ?: return this
        val normalizedKey = normalizeIdentity(customDisplay)
        dao.insertCustomSource(CustomSourceEntity(normalizedKey, customDisplay))
        val resolvedDisplay = dao.getCustomSource(normalizedKey)
            ?.customSourceDisplay()
            ?: throw StorageException.CorruptData()
        // Any custom source forces the source to Other, and its display name comes from the stored
        // row.
        return copy(source = SynchronicitySource.Other, customSource = resolvedDisplay)
    }

    internal fun CustomSourceEntity.customSourceDisplay(): String {
        // These are the same checks used for custom event types, except there is no built-in
        // collision test.
        if (
            displayName.isBlank() ||
            displayName != displayName.trim() ||
            displayName.unicodeCodePointCount() > 64 ||
            normalizeIdentity(displayName) != normalizedKey
        ) {
            throw StorageException.CorruptData()
        }
        return displayName
    }

    private companion object {
        const val LOG_TAG = "MeldeliaStorage"
        /**
         * Upper bound on ids bound into one existence query.
         */
        const val MAX_IDS_PER_QUERY = 900
    }

    private fun String.requireCanonicalUuid() {
        // UUID.fromString accepts uppercase hex while toString yields lowercase, so an uppercase
        // id fails this comparison; a malformed id throws inside fromString.
        require(UUID.fromString(this).toString() == this) { "ID generator must return a canonical UUID" }
    }

    private fun Throwable.readFailure(): Throwable {
        val classified = classifyReadFailure(this)
        // Logs only when an SQLException was actually converted; exceptions that pass through are
        // not logged.
        if (classified !== this && classified is StorageException.Read) {
            Log.e(LOG_TAG, "Room read failed", this)
        }
        return classified
    }

    private fun Throwable.writeFailure(operation: WriteOperation): Throwable {
        val classified = classifyWriteFailure(this, operation)
        // As with reads, only converted SQLite failures are logged, tagged with the operation
        // name.
        if (classified !== this && classified is StorageException) {
            Log.e(LOG_TAG, "Room ${operation.logName} failed", this)
        }
        return classified
    }

    // Always logs the underlying cause and returns a generic Storage error in its place.
    private fun Throwable.archiveStorageFailure(action: String): EntryArchiveException.Storage {
        Log.e(LOG_TAG, "Room archive $action failed", this)
        return EntryArchiveException.Storage()
    }
}
