/*
 * Room access for per-entry common-occurrence analyses, with one row per entry_id as the lookups
 * assume. Writes replace the whole row, and reads come back either by entry or as the full list,
 * most recently updated first.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.meldelia.app.data.local.entity.CommonOccurrenceAnalysisEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CommonOccurrenceAnalysisDao {
    /**
     * REPLACE deletes the conflicting row and inserts the new one, so no column of the old row
     * survives. A list is written in a single call.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(analyses: List<CommonOccurrenceAnalysisEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(analysis: CommonOccurrenceAnalysisEntity)

    @Query("SELECT * FROM common_occurrence_analysis WHERE entry_id = :entryId")
    fun observeByEntryId(entryId: String): Flow<CommonOccurrenceAnalysisEntity?>

    @Query("SELECT * FROM common_occurrence_analysis WHERE entry_id = :entryId")
    suspend fun getByEntryId(entryId: String): CommonOccurrenceAnalysisEntity?

    @Query("SELECT * FROM common_occurrence_analysis ORDER BY updated_at_epoch_ms DESC")
    suspend fun getAll(): List<CommonOccurrenceAnalysisEntity>

    @Query("SELECT * FROM common_occurrence_analysis ORDER BY updated_at_epoch_ms DESC")
    fun observeAll(): Flow<List<CommonOccurrenceAnalysisEntity>>
}
