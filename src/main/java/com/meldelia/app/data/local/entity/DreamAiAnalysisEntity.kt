/*
 * Defines a Room table of stored analysis request and response JSON. It is indexed on entryId,
 * which is neither unique nor the key, so one entry can have several analyses.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "dream_ai_analyses",
    indices = [Index("entryId")],
)
data class DreamAiAnalysisEntity(
    @PrimaryKey val id: String,
    val entryId: String,
    val schemaVersion: Int,
    val requestJson: String,
    val responseJson: String,
    val generatedAtEpochMillis: Long,
    val refinedFromId: String?,
)
