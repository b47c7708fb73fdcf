/*
 * Room table row holding the statistics recorded for a discovered pattern.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * patternId is the primary key, so a second row for the same pattern conflicts at insert;
 * robustnessScore may be null.
 */
@Entity(tableName = "analysis_discovery_checkpoints")
data class AnalysisDiscoveryCheckpointEntity(
    @PrimaryKey val patternId: String,
    val patternKey: String,
    val patternTypeKey: String,
    val discoveredAtEpochMs: Long,
    val trainingEntryCount: Int,
    val sourceVersion: String,
    val observedCount: Int,
    val expectedCount: Double,
    val lift: Double,
    val effectSize: Double,
    val adjustedProbability: Double,
    val robustnessScore: Double?,
    val recurrenceSpanDays: Long
)
