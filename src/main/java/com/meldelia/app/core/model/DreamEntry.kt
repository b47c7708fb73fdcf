/*
 * Models a dream-journal record that mirrors the SynchronicityEntry fields under dream-oriented
 * names. The primary constructor is private and requires DreamEntryImmutableMarker, so outside
 * code must use the public secondary constructor. That constructor passes tags and people through
 * ownedImmutableList before storing them. The hand-written copy also goes through that
 * constructor, so copies get the same list handling. The read-only triggerEvent, notes and
 * matchingEvent properties expose the fields under the canonical record's names.
 */
package com.meldelia.app.core.model

import java.time.Instant

/**
 * Dream-journal view over [SynchronicityEntry].
 *
 * Dreams use a reserved tag on that same record.
 */
@ConsistentCopyVisibility
data class DreamEntry private constructor(
    val id: String,
    val eventAt: Instant,
    val eventZoneId: String,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val title: String,
    val narrative: String?,
    val wakingReflection: String?,
    val tags: List<String>,
    val significance: Int,
    val location: String?,
    val people: List<String>,
    private val immutableMarker: DreamEntryImmutableMarker,
) {
    /** Public constructor; takes owned immutable copies of [tags] and [people]. */
    constructor(
        id: String,
        eventAt: Instant,
        eventZoneId: String,
        createdAt: Instant,
        modifiedAt: Instant,
        title: String,
        narrative: String?,
        wakingReflection: String? = null,
        tags: List<String> = listOf(DREAM_JOURNAL_TAG),
        significance: Int = 0,
        location: String? = null,
        people: List<String> = emptyList(),
    ) : this(
        id,
        eventAt,
        eventZoneId,
        createdAt,
        modifiedAt,
        title,
        narrative,
        wakingReflection,
        ownedImmutableList(tags),
        significance,
        location,
        ownedImmutableList(people),
        DreamEntryImmutableMarker,
    )

    /**
     * Calls the public constructor rather than the private one, so any tags or people lists passed
     * here also go through ownedImmutableList.
     */
    fun copy(
        id: String = this.id,
        eventAt: Instant = this.eventAt,
        eventZoneId: String = this.eventZoneId,
        createdAt: Instant = this.createdAt,
        modifiedAt: Instant = this.modifiedAt,
        title: String = this.title,
        narrative: String? = this.narrative,
        wakingReflection: String? = this.wakingReflection,
        tags: List<String> = this.tags,
        significance: Int = this.significance,
        location: String? = this.location,
        people: List<String> = this.people,
    ): DreamEntry = DreamEntry(
        id,
        eventAt,
        eventZoneId,
        createdAt,
        modifiedAt,
        title,
        narrative,
        wakingReflection,
        tags,
        significance,
        location,
        people,
    )

    /**
     * These aliases let callers read the view with the canonical property names. matchingEvent
     * turns a null wakingReflection into an empty string, which matches the orEmpty call in
     * toSynchronicityEntry.
     */
    val triggerEvent: String get() = title
    val notes: String? get() = narrative
    val matchingEvent: String get() = wakingReflection ?: ""
}
