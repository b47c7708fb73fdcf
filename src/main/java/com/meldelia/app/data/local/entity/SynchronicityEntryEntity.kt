/*
 * Holds one recorded entry as immutable values: the event instant in epoch milliseconds with its
 * zone id kept separately, creation and modification times, and optional custom, note and location
 * fields that may be null.
 */
package com.meldelia.app.data.local.entity

/**
 * As a data class, equality, hashCode and copy cover all nineteen constructor fields.
 */
data class SynchronicityEntryEntity(
    val id: String,
    val eventAtEpochMs: Long,
    val eventZoneId: String,
    val createdAtEpochMs: Long,
    val modifiedAtEpochMs: Long,
    val triggerEvent: String,
    val matchingEvent: String,
    val timeGapCategoryKey: String,
    val customTimeGapMs: Long?,
    val typeKey: String,
    val matchingTypeKey: String,
    val triggerCustomType: String?,
    val matchingCustomType: String?,
    val sourceKey: String,
    val customSource: String?,
    val significance: Int,
    val notes: String?,
    val locationText: String?,
    val locationNormalizedKey: String?
)
