/*
 * Declares the Room queries for per-entry user notes, personal associations and saved analyses.
 * Notes and associations are written by upsert and analyses by insert-or-replace. Each kind has
 * one-shot reads and a Flow that emits again when its table changes.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

import com.meldelia.app.data.local.entity.DreamAiAnalysisEntity
import com.meldelia.app.data.local.entity.DreamAiUserNotesEntity
import com.meldelia.app.data.local.entity.DreamPersonalAssociationEntity

import kotlinx.coroutines.flow.Flow

/** Interpretation layer DAO. */
@Dao
interface DreamInterpretationDao {
    /**
     * Updates the row whose primary key matches, or inserts it if none does.
     */
    @Upsert
    suspend fun upsertNotes(row: DreamAiUserNotesEntity)

    @Upsert
    suspend fun upsertAssociation(row: DreamPersonalAssociationEntity)

    /**
     * A conflicting analysis row is replaced whole instead of being updated in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAnalysis(row: DreamAiAnalysisEntity)

    /**
     * Emits null while the entry has no notes row; LIMIT 1 keeps the result to one row.
     */
    @Query("SELECT * FROM ai_user_notes WHERE entry_id = :entryId LIMIT 1")
    fun observeNotes(entryId: String): Flow<DreamAiUserNotesEntity?>

    @Query("SELECT * FROM ai_user_notes WHERE entry_id = :entryId LIMIT 1")
    suspend fun notes(entryId: String): DreamAiUserNotesEntity?

    @Query("SELECT * FROM personal_associations ORDER BY updated_at ASC, id ASC")
    fun observeAssociations(): Flow<List<DreamPersonalAssociationEntity>>

    @Query("SELECT * FROM personal_associations WHERE id = :id LIMIT 1")
    suspend fun association(id: String): DreamPersonalAssociationEntity?

    @Query("DELETE FROM personal_associations WHERE id = :id")
    suspend fun deleteAssociation(id: String)

    /**
     * Newest analyses come first, ordered by created_at.
     */
    @Query("SELECT * FROM ai_analyses WHERE entry_id = :entryId ORDER BY created_at DESC")
    fun observeAnalyses(entryId: String): Flow<List<DreamAiAnalysisEntity>>

    @Query("SELECT * FROM ai_analyses WHERE entry_id = :entryId ORDER BY created_at DESC")
    suspend fun analyses(entryId: String): List<DreamAiAnalysisEntity>

    @Query("SELECT * FROM ai_analyses WHERE id = :id LIMIT 1")
    suspend fun analysis(id: String): DreamAiAnalysisEntity?
}
