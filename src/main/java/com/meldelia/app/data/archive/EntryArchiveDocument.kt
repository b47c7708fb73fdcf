package com.meldelia.app.data.archive

import com.meldelia.app.core.model.SynchronicityEntry
import java.time.Instant

/** Immutable representation of the entry archive body. */
class EntryArchiveDocument(
    val exportedAt: Instant,
    entries: List<SynchronicityEntry>,
) {
    /**
     * Copied, so later changes to the caller's list do not reach the document.
     */
    val entries: List<SynchronicityEntry> = immutableSnapshot(entries)
}
