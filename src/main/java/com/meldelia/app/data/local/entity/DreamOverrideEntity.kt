/*
 * Defines a Room table that records a decision and a content fingerprint per entry feature. Its
 * foreign key removes these rows when the parent entry is deleted.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    tableName = "dream_feature_overrides",
    primaryKeys = ["entryId", "featureKey"],
    foreignKeys = [
        ForeignKey(
            entity = SynchronicityEntryEntity::class,
            parentColumns = ["id"],
            childColumns = ["entryId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class DreamOverrideEntity(
    val entryId: String,
    val featureKey: String,
    val contentFingerprint: String,
    val decisionKey: String,
)
