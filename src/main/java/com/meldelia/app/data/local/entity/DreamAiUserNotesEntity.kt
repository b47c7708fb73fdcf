/*
 * Defines a Room table with one notes row per entry, since entryId is the primary key. Its foreign
 * key deletes the row when the parent entry is deleted.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(
    tableName = "dream_ai_user_notes",
    foreignKeys = [
        ForeignKey(
            entity = SynchronicityEntryEntity::class,
            parentColumns = ["id"],
            childColumns = ["entryId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class DreamAiUserNotesEntity(
    @PrimaryKey val entryId: String,
    val reflectionQuestion: String?,
    val reflectionAnswer: String?,
    val takeaway: String,
    val feedbackJson: String,
    val updatedAtEpochMillis: Long,
)
