package com.meldelia.app.data.repository

import android.database.SQLException

import com.meldelia.app.core.validation.EntryValidationException

import java.util.Collections
import java.util.concurrent.CancellationException

/**
 * Copies before wrapping, so later changes to the caller's list never show through the snapshot.
 */
internal fun <T> immutableListSnapshot(values: List<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

/** Maps SQLite read failures to [StorageException.Read]; other failures pass through. */
internal fun classifyReadFailure(cause: Throwable): Throwable =
    when {
        // Cancellation and already-classified errors come back unchanged, so cancellation still
        // propagates and nothing is wrapped twice.
        cause is CancellationException || cause is StorageException -> cause
        cause is SQLException -> StorageException.Read()
        else -> cause
    }

/** Maps SQLite write failures to the [StorageException] of the given operation; other failures pass through. */
internal fun classifyWriteFailure(
    cause: Throwable,
    operation: WriteOperation,
): Throwable =
    when {
        // Validation errors also pass through unchanged instead of becoming a storage write
        // failure.
        cause is CancellationException ||
            cause is EntryValidationException ||
            cause is StorageException -> cause
        cause is SQLException ->
            when (operation) {
                WriteOperation.Create -> StorageException.Create()
                WriteOperation.Update -> StorageException.Update()
                WriteOperation.Delete -> StorageException.Delete()
            }
        else -> cause
    }
