/*
 * The archive flow's storage side: it reads all entries for export, builds an import snapshot with
 * a preview, and then applies that snapshot.
 */
package com.meldelia.app.data.archive

import com.meldelia.app.core.model.SynchronicityEntry
import kotlin.Throws

/** Domain storage boundary for archived entries. */
interface EntryArchiveRepository {
    /**
     * Kotlin does not check exceptions, so these annotations only declare them to Java callers.
     */
    @Throws(EntryArchiveException.Storage::class)
    suspend fun exportEntries(): List<SynchronicityEntry>

    @Throws(EntryArchiveException.InvalidArchive::class, EntryArchiveException.Storage::class)
    suspend fun prepareImport(entries: List<SynchronicityEntry>): PreparedEntryImport

    suspend fun importEntries(prepared: PreparedEntryImport): EntryImportResult
}
