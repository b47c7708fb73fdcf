/*
 * Stores per-entry feature overrides, gives all of them as one Flow, and deletes one by its entry
 * id and feature key pair.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.meldelia.app.data.local.entity.DreamOverrideEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface DreamOverrideDao {
    @Upsert
    suspend fun upsert(value: DreamOverrideEntity)

    @Query("SELECT * FROM dream_feature_overrides")
    fun observeAll(): Flow<List<DreamOverrideEntity>>

    /**
     * Deletes only a row that matches both keys; if none matches, nothing changes.
     */
    @Query(
        "DELETE FROM dream_feature_overrides WHERE entry_id = :entryId AND feature_key = :featureKey",
    )
    suspend fun delete(entryId: String, featureKey: String)
}
