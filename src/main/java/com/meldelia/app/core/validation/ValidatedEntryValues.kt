/*
 * Holds one entry's field values as an immutable snapshot whose private primary constructor can
 * only be reached through the public secondary constructor. That constructor passes tags and
 * people through ownedImmutableList and supplies the private marker, and the hand-written copy
 * routes back through it, so list handling stays the same for new and copied instances. The marker
 * exists only to give the primary constructor a signature that code outside this file cannot call.
 */
package com.meldelia.app.core.validation

import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.ownedImmutableList
import java.time.Instant

/**
 * With the primary constructor private, this annotation also makes the compiler-generated copy,
 * which includes the marker parameter, private; the hand-written copy below, which has no marker
 * parameter, is then the public one.
 */
@ConsistentCopyVisibility
data class ValidatedEntryValues private constructor(
    val eventAt: Instant,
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
    private val snapshotMarker: ValidatedSnapshotMarker,
) {
    /**
     * This constructor checks nothing itself: it forwards every value, leaving the three custom
     * strings null unless given, and adds the single marker instance.
     */
    constructor(
        eventAt: Instant,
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
        eventAt = eventAt,
        eventZoneId = eventZoneId,
        triggerEvent = triggerEvent,
        matchingEvent = matchingEvent,
        timeGap = timeGap,
        type = type,
        matchingType = matchingType,
        source = source,
        tags = tags.ownedImmutableList(),
        significance = significance,
        notes = notes,
        location = location,
        people = people.ownedImmutableList(),
        triggerCustomType = triggerCustomType,
        matchingCustomType = matchingCustomType,
        customSource = customSource,
        snapshotMarker = ValidatedSnapshotMarker,
    )

    // Goes through the public constructor so the lists are copied again.
    fun copy(
        eventAt: Instant = this.eventAt,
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
    ): ValidatedEntryValues = ValidatedEntryValues(
        eventAt = eventAt,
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

/**
 * Being a private data object, it has exactly one instance that outside code cannot name, and
 * because every snapshot holds that same instance, it never makes two otherwise equal values
 * compare unequal.
 */
private data object ValidatedSnapshotMarker
