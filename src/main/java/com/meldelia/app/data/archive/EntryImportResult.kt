/*
 * Counts reported after an import: the entries imported and the entries skipped.
 */
package com.meldelia.app.data.archive

data class EntryImportResult(
    val importedCount: Int,
    val skippedCount: Int,
)
