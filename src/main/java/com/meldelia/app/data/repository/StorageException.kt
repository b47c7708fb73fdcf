/*
 * Sealed hierarchy with one subclass per storage failure kind, each carrying a fixed message; the
 * repository's classifiers treat any subclass as already classified.
 */
package com.meldelia.app.data.repository

sealed class StorageException(message: String) : Exception(message) {
    class NotFound : StorageException("Entry was not found")
    class CorruptData : StorageException("Stored entry data is invalid")
    class Read : StorageException("Entry read failed")
    class Create : StorageException("Entry creation failed")
    class Update : StorageException("Entry update failed")
    class Delete : StorageException("Entry deletion failed")
}
