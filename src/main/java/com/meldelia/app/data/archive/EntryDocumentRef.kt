package com.meldelia.app.data.archive

/** Opaque, non-blank document identity. */
@JvmInline
value class EntryDocumentRef(val raw: String) {
    init {
        // A blank or whitespace-only raw value throws IllegalArgumentException on construction.
        require(raw.isNotBlank())
    }
}
