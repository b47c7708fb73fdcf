/*
 * A single-entry wrapper held in the entries list of PreparedEntryImport.
 */
package com.meldelia.app.data.archive

import com.meldelia.app.core.model.SynchronicityEntry

data class PreparedArchiveEntry(
    val entry: SynchronicityEntry,
)
