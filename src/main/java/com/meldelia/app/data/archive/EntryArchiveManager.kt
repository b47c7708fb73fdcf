package com.meldelia.app.data.archive

/**
 * Import has two steps: prepareImport builds a previewed snapshot, and importEntries applies that
 * snapshot.
 */
interface EntryArchiveManager {
    suspend fun export(document: EntryDocumentRef): Int
    suspend fun prepareImport(document: EntryDocumentRef): PreparedEntryImport
    suspend fun importEntries(prepared: PreparedEntryImport): EntryImportResult

    /** Default file name suggested for a new export. */
    fun suggestedExportFileName(): String
}
