/*
 * Stores one Room row of common-occurrence analysis per synchronicity entry, keyed by that entry's
 * id and deleted with it through the cascading foreign key. Each nullable factor score sits beside
 * a non-null confidence, and the version, fingerprint and timestamp columns record what produced
 * the row and when.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The entryId index is unique, matching the primary key, while the fingerprint and
 * analyzedAtEpochMs indices let queries filter or sort by those columns without scanning the
 * table.
 */
@Entity(
    tableName = "common_occurrence_analyses",
    foreignKeys = [
        ForeignKey(
            entity = SynchronicityEntryEntity::class,
            parentColumns = ["id"],
            childColumns = ["entryId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["entryId"], unique = true),
        Index(value = ["fingerprint"]),
        Index(value = ["analyzedAtEpochMs"]),
    ],
)
data class CommonOccurrenceAnalysisEntity(
    @PrimaryKey val entryId: String,
    val commonOccurrenceScore: Int?,
    val wordCommonnessScore: Double?,
    val wordCommonnessConfidence: Double,
    val opportunityScore: Double?,
    val opportunityConfidence: Double,
    val semanticDependenceScore: Double?,
    val semanticDependenceConfidence: Double,
    val sourceExposureScore: Double?,
    val sourceExposureConfidence: Double,
    val analysisConfidence: Double,
    val classificationKey: String,
    val informationValueKey: String,
    val explanation: String,
    val factorKeys: String,
    val analyzerVersion: Int,
    val datasetVersion: String,
    val modelVersion: String?,
    val usedSemanticModel: Boolean,
    val fingerprint: String,
    val sourceHistoryVersion: String,
    val analyzedAtEpochMs: Long,
)
