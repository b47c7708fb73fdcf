package com.meldelia.app.data.repository

import com.meldelia.app.data.archive.EntryArchiveException
import com.meldelia.app.data.archive.EntryImportResult
import com.meldelia.app.data.archive.PreparedEntryImport

/**
 * Validation runs before the existence check, so one invalid entry aborts the whole import with
 * InvalidArchive, even if that entry would have been skipped.
 */
internal suspend fun RoomEntryRepository.importPrepared(prepared: PreparedEntryImport): EntryImportResult {
    var importedCount = 0
    var skippedCount = 0
    prepared.entries.forEach { entry ->
        val validatedValues = try {
            mapper.validateForImport(entry.entry)
        } catch (e: StorageException.CorruptData) {
            throw EntryArchiveException.InvalidArchive()
        }
        val entryId = entry.entry.id
        // Entries that already exist are counted as skipped, not overwritten.
        if (dao.containsEntry(entryId)) {
            skippedCount++
            return@forEach
        }
        // Timestamps are stored as epoch milliseconds.
        val createdAt = entry.entry.createdAt.toEpochMilli()
        val modifiedAt = entry.entry.modifiedAt.toEpochMilli()
        insertValidatedEntry(
                entryId,
                createdAt,
                modifiedAt,
                validatedValues
        )
        importedCount++
    }
    // Every prepared entry counts as either imported or skipped.
    return EntryImportResult(importedCount, skippedCount)
}
