/*
 * Lists the kinds of failure a transfer in this feature can report.
 */
package com.meldelia.app.feature.more

enum class MoreTransferError {
    ReadDocument,
    WriteDocument,
    InvalidArchive,
    UnsupportedArchive,
    EntryLimitExceeded,
    ArchiveSizeLimitExceeded,
    Storage,
}
