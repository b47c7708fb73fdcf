/*
 * Room data-access interface for semantic analysis rows, looked up by entryId. It offers observed
 * and one-shot reads, a write that replaces, and a delete by entry.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.meldelia.app.data.local.entity.SemanticAnalysisEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SemanticAnalysisDao {
    /**
     * The Flow emits null while the entry has no analysis, and emits again after an upsert or a
     * delete.
     */
    @Query("SELECT * FROM semantic_analyses WHERE entryId = :entryId")
    fun observeByEntryId(entryId: String): Flow<SemanticAnalysisEntity?>

    @Query("SELECT * FROM semantic_analyses WHERE entryId = :entryId")
    suspend fun getByEntryId(entryId: String): SemanticAnalysisEntity?

    @Query("SELECT * FROM semantic_analyses")
    suspend fun getAll(): List<SemanticAnalysisEntity>

    @Query("SELECT * FROM semantic_analyses")
    fun observeAll(): Flow<List<SemanticAnalysisEntity>>

    /**
     * REPLACE deletes any row that conflicts on a unique key and inserts the new one, so a later
     * analysis overwrites the earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(analysis: SemanticAnalysisEntity)

    @Query("DELETE FROM semantic_analyses WHERE entryId = :entryId")
    suspend fun deleteByEntryId(entryId: String): Int
}
