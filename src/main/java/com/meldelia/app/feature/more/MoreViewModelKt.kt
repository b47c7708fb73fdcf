/*
 * Maps each EntryArchiveException subtype to the matching transfer error kept in the UI state. Any
 * other exception, including one from outside the archive layer, falls back to Storage, the same
 * error that EntryArchiveException.Storage produces.
 */
@file:JvmName("MoreViewModelKt")

package com.meldelia.app.feature.more

import com.meldelia.app.data.archive.EntryArchiveException

internal fun Exception.toTransferError(): MoreTransferError = when (this) {
    is EntryArchiveException.ReadDocument -> MoreTransferError.ReadDocument
    is EntryArchiveException.WriteDocument -> MoreTransferError.WriteDocument
    is EntryArchiveException.InvalidArchive -> MoreTransferError.InvalidArchive
    is EntryArchiveException.UnsupportedArchive -> MoreTransferError.UnsupportedArchive
    is EntryArchiveException.EntryLimitExceeded -> MoreTransferError.EntryLimitExceeded
    is EntryArchiveException.ArchiveSizeLimitExceeded -> MoreTransferError.ArchiveSizeLimitExceeded
    is EntryArchiveException.Storage -> MoreTransferError.Storage
    else -> MoreTransferError.Storage
}
