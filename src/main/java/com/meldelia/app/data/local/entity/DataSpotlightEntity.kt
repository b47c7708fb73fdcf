/*
 * Defines a Room table that can hold only one cached row, because the primary key is pinned to a
 * fixed id. The row carries a nullable statement with its metadata, a nullable failure key, and
 * attempt bookkeeping.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "data_spotlight_cache")
data class DataSpotlightEntity(
    @PrimaryKey
    val singletonId: Int = SINGLETON_ID,
    val sourceEntryId: String,
    val statusKey: String,
    val inputFingerprint: String,
    val statement: String?,
    val model: String?,
    val promptVersion: String?,
    val schemaVersion: String?,
    val generatedAtEpochMs: Long?,
    val failureKey: String?,
    val attemptCount: Int,
    val lastAttemptAtEpochMs: Long,
) {
    init {
        // Only a single row is ever stored.
        require(singletonId == SINGLETON_ID)
    }

    companion object {
        /**
         * This is the fixed key every row must use. The init check throws IllegalArgumentException
         * for any other value.
         */
        const val SINGLETON_ID = 0
    }
}
