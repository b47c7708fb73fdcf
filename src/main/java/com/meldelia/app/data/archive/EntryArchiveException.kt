/*
 * A sealed set of archive failures, each with a fixed message, so callers can branch exhaustively
 * on the kind of failure.
 */
package com.meldelia.app.data.archive

/** Failures reported by entry archive operations. */
sealed class EntryArchiveException(message: String) : Exception(message) {
    class Storage : EntryArchiveException("Could not access stored entries")

    class WriteDocument : EntryArchiveException("Could not write entry archive")

    /**
     * The 25 MiB limit appears only in this message text; this class holds no byte limit as a
     * value.
     */
    class ArchiveSizeLimitExceeded :
        EntryArchiveException("Meldelia archives support at most 25 MiB")

    class ReadDocument : EntryArchiveException("Could not read entry archive")

    class UnsupportedArchive : EntryArchiveException("Unsupported Meldelia entry archive")

    class EntryLimitExceeded :
        EntryArchiveException("Meldelia archives support at most 10000 entries")

    class InvalidArchive : EntryArchiveException("Invalid Meldelia entry archive")
}
