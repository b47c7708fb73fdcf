package com.meldelia.app.data.archive

/** The snapshot returned by prepareImport: the entries to import and their preview. */
class PreparedEntryImport internal constructor(
    entries: List<PreparedArchiveEntry>,
    val preview: EntryImportPreview,
) {
    /**
     * A defensive copy, visible only inside the module; other code sees just preview.
     */
    internal val entries: List<PreparedArchiveEntry> = immutableSnapshot(entries)
}
