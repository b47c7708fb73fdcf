/*
 * Room access for the current data spotlight, a row always found under singleton_id 0. Reads and
 * deletes touch only that row. upsert replaces it on a key conflict.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.meldelia.app.data.local.entity.DataSpotlightEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface DataSpotlightDao {
    @Query("SELECT * FROM data_spotlights WHERE singleton_id = 0")
    fun observeCurrent(): Flow<DataSpotlightEntity?>

    @Query("SELECT * FROM data_spotlights WHERE singleton_id = 0")
    suspend fun getCurrent(): DataSpotlightEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(spotlight: DataSpotlightEntity)

    /**
     * Returns the number of rows removed, 0 when no spotlight was stored.
     */
    @Query("DELETE FROM data_spotlights WHERE singleton_id = 0")
    suspend fun deleteCurrent(): Int
}
