/*
 * Room table of custom sources, keyed by normalized key so each key has one display name.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "custom_sources")
data class CustomSourceEntity(
    @PrimaryKey val normalizedKey: String,
    val displayName: String,
)
