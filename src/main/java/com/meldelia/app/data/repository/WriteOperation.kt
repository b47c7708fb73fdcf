/*
 * Picks which StorageException an SQLite write failure becomes and names it in logs.
 */
package com.meldelia.app.data.repository

internal enum class WriteOperation(val logName: String) {
    Create("create"),
    Update("update"),
    Delete("delete"),
}
