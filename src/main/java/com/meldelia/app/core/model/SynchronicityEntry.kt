/*
 * Holds one immutable record of a trigger event, its matching event, the gap between them, their
 * types and source, and the tags, people, notes and place around them. Outside code can build it
 * only through the public secondary constructor. That constructor runs tags and people through
 * ownedImmutableList and fills in the private snapshotMarker itself. The public copy below
 * rebuilds through the same constructor, so callers outside the class never reach the private
 * primary constructor.
 */
package com.meldelia.app.core.model

import java.time.Instant

/**
 * With this annotation the compiler-generated copy takes the private constructor's visibility, so
 * outside callers cannot use it to hand their own lists or snapshotMarker straight to the primary
 * constructor; they get the hand-written copy instead, which has no snapshotMarker parameter.
 */
@ConsistentCopyVisibility
data class SynchronicityEntry private constructor(
    val id: String,
    val eventAt: Instant,
    val eventZoneId: String,
    val createdAt: Instant,
    val modifiedAt: Instant,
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
    // Public entry point: lists are taken as owned immutable copies.
    constructor(
        id: String,
        eventAt: Instant,
        eventZoneId: String,
        createdAt: Instant,
        modifiedAt: Instant,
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
        id,
        eventAt,
        eventZoneId,
        createdAt,
        modifiedAt,
        triggerEvent,
        matchingEvent,
        timeGap,
        type,
        matchingType,
        source,
        ownedImmutableList(tags),
        significance,
        notes,
        location,
        ownedImmutableList(people),
        triggerCustomType,
        matchingCustomType,
        customSource,
        ImmutableSnapshotMarker,
    )

    /**
     * Each argument defaults to this entry's current value, and the result goes through the public
     * constructor, so both new and reused tags and people lists pass through ownedImmutableList
     * again; for example, copy(significance = 3) returns a new entry equal to this one except for
     * significance.
     */
    fun copy(
        id: String = this.id,
        eventAt: Instant = this.eventAt,
        eventZoneId: String = this.eventZoneId,
        createdAt: Instant = this.createdAt,
        modifiedAt: Instant = this.modifiedAt,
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
    ): SynchronicityEntry = SynchronicityEntry(
        id,
        eventAt,
        eventZoneId,
        createdAt,
        modifiedAt,
        triggerEvent,
        matchingEvent,
        timeGap,
        type,
        matchingType,
        source,
        tags,
        significance,
        notes,
        location,
        people,
        triggerCustomType,
        matchingCustomType,
        customSource,
    )
}
