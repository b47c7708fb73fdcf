package com.meldelia.app.data.archive

/** Counts of new and skipped entries for a prepared import. */
data class EntryImportPreview(
    val newCount: Int,
    val skippedCount: Int,
)
