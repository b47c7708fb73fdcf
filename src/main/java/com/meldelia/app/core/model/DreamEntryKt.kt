/*
 * Converts between SynchronicityEntry and DreamEntry. toDreamEntryOrNull returns null unless the
 * record carries the dream tag, and otherwise maps the fields across. toSynchronicityEntry maps
 * them back and fills the time gap, types and source with Unspecified or Other. A blank
 * matchingEvent becomes a null wakingReflection and then comes back as an empty string, so "  "
 * returns as "" after a round trip.
 */
@file:JvmName("DreamEntryKt")

package com.meldelia.app.core.model

/** Returns a dream-journal view when this canonical record is tagged as one. */
fun SynchronicityEntry.toDreamEntryOrNull(): DreamEntry? =
    takeIf { it.isDreamJournalEntry }?.let {
        // Tags are passed as they are, so the dream tag that qualified the record stays in the
        // view's list.
        DreamEntry(
            id = id,
            eventAt = eventAt,
            eventZoneId = eventZoneId,
            createdAt = createdAt,
            modifiedAt = modifiedAt,
            title = triggerEvent,
            narrative = notes,
            wakingReflection = matchingEvent.ifBlank { null },
            tags = tags,
            significance = significance,
            location = location,
            people = people,
        )
    }

/**
 * Converts a dream-journal view back to the canonical record. Synchronicity-specific
 * fields get neutral defaults.
 */
fun DreamEntry.toSynchronicityEntry(): SynchronicityEntry =
    SynchronicityEntry(
        id = id,
        eventAt = eventAt,
        eventZoneId = eventZoneId,
        createdAt = createdAt,
        modifiedAt = modifiedAt,
        triggerEvent = title,
        matchingEvent = wakingReflection.orEmpty(),
        timeGap = TimeGap(TimeGapCategory.Unspecified),
        type = SynchronicityType.Other,
        matchingType = SynchronicityType.Other,
        source = SynchronicitySource.Other,
        tags = tags,
        significance = significance,
        notes = narrative,
        location = location,
        people = people,
    )
