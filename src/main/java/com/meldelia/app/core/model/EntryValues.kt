/*
 * Holds one complete, unchangeable snapshot of an entry's fields. The primary constructor is
 * private, so callers build snapshots through the public secondary constructor. That constructor
 * copies the tags and people lists into unmodifiable lists through ownedImmutableList and supplies
 * the shared ImmutableSnapshotMarker. The hand-written copy sends every change back through that
 * same constructor. As a result, each snapshot made by construction or copy owns its own list
 * copies, and later edits to a caller's list do not reach it.
 */
package com.meldelia.app.core.model

import java.time.LocalDate
import java.time.LocalTime

/**
 * Immutable, complete snapshot of the entry fields.
 */
data class EntryValues private constructor(
    val eventDate: LocalDate,
    val eventTime: LocalTime,
    val eventZoneId: String,
    val triggerEvent: String,
    val matchingEvent: String,
    val timeGap: TimeGap,
    val type: SynchronicityType,
    val matchingType: SynchronicityType,
    val source: SynchronicitySource,
    val tags: List<String>,
    val significance: Int,
    val notes: String?,
    val location: String?,
    val people: List<String>,
    val triggerCustomType: String?,
    val matchingCustomType: String?,
    val customSource: String?,
    private val snapshotMarker: ImmutableSnapshotMarker,
) {
    /**
     * Copies tags and people into a new ArrayList wrapped as unmodifiable, keeping any null
     * elements. For example, if a caller passes a mutable list ["a"] and later adds "b", this
     * snapshot still holds ["a"]. The three custom-type and custom-source fields default to null
     * when omitted. Every snapshot gets the same ImmutableSnapshotMarker object, so the marker
     * never makes two snapshots with equal fields compare unequal.
     */
    constructor(
        eventDate: LocalDate,
        eventTime: LocalTime,
        eventZoneId: String,
        triggerEvent: String,
        matchingEvent: String,
        timeGap: TimeGap,
        type: SynchronicityType,
        matchingType: SynchronicityType,
        source: SynchronicitySource,
        tags: List<String>,
        significance: Int,
        notes: String?,
        location: String?,
        people: List<String>,
        triggerCustomType: String? = null,
        matchingCustomType: String? = null,
        customSource: String? = null,
    ) : this(
        eventDate = eventDate,
        eventTime = eventTime,
        eventZoneId = eventZoneId,
        triggerEvent = triggerEvent,
        matchingEvent = matchingEvent,
        timeGap = timeGap,
        type = type,
        matchingType = matchingType,
        source = source,
        tags = ownedImmutableList(tags),
        significance = significance,
        notes = notes,
        location = location,
        people = ownedImmutableList(people),
        triggerCustomType = triggerCustomType,
        matchingCustomType = matchingCustomType,
        customSource = customSource,
        snapshotMarker = ImmutableSnapshotMarker,
    )

    /** Copies through the public constructor so the lists are copied again. */
    fun copy(
        eventDate: LocalDate = this.eventDate,
        eventTime: LocalTime = this.eventTime,
        eventZoneId: String = this.eventZoneId,
        triggerEvent: String = this.triggerEvent,
        matchingEvent: String = this.matchingEvent,
        timeGap: TimeGap = this.timeGap,
        type: SynchronicityType = this.type,
        matchingType: SynchronicityType = this.matchingType,
        source: SynchronicitySource = this.source,
        tags: List<String> = this.tags,
        significance: Int = this.significance,
        notes: String? = this.notes,
        location: String? = this.location,
        people: List<String> = this.people,
        triggerCustomType: String? = this.triggerCustomType,
        matchingCustomType: String? = this.matchingCustomType,
        customSource: String? = this.customSource,
    ): EntryValues = EntryValues(
        eventDate = eventDate,
        eventTime = eventTime,
        eventZoneId = eventZoneId,
        triggerEvent = triggerEvent,
        matchingEvent = matchingEvent,
        timeGap = timeGap,
        type = type,
        matchingType = matchingType,
        source = source,
        tags = tags,
        significance = significance,
        notes = notes,
        location = location,
        people = people,
        triggerCustomType = triggerCustomType,
        matchingCustomType = matchingCustomType,
        customSource = customSource,
    )
}

/** Marker held by every snapshot built through the public constructor. */
internal data object ImmutableSnapshotMarker
