/*
 * Room access for discovery checkpoints: a batch insert, plus a live read and a one-shot read.
 * Both reads return every stored row in the same order, earliest discovery first, with pattern_id
 * breaking ties.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.meldelia.app.data.local.entity.AnalysisDiscoveryCheckpointEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface AnalysisCheckpointDao {
    /**
     * With IGNORE, a row that would break a uniqueness constraint is skipped silently rather than
     * failing the batch, so the copy already stored wins.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(checkpoints: List<AnalysisDiscoveryCheckpointEntity>)

    @Query(
        """
        SELECT * FROM analysis_discovery_checkpoints
        ORDER BY discovered_at_epoch_ms ASC, pattern_id ASC
        """,
    )
    fun observeAll(): Flow<List<AnalysisDiscoveryCheckpointEntity>>

    @Query(
        """
        SELECT * FROM analysis_discovery_checkpoints
        ORDER BY discovered_at_epoch_ms ASC, pattern_id ASC
        """,
    )
    suspend fun getAll(): List<AnalysisDiscoveryCheckpointEntity>
}
