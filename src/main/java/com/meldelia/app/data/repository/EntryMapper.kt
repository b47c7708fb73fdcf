package com.meldelia.app.data.repository

import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.containsDreamTag
import com.meldelia.app.core.validation.EntryValidationPolicy
import com.meldelia.app.core.validation.EntryValidator
import com.meldelia.app.core.validation.ValidatedEntryValues
import com.meldelia.app.core.validation.normalizeIdentity
import com.meldelia.app.core.validation.unicodeCodePointCount
import com.meldelia.app.data.local.entity.EntryPersonCrossRefEntity
import com.meldelia.app.data.local.entity.EntryTagCrossRefEntity
import com.meldelia.app.data.local.entity.PersonEntity
import com.meldelia.app.data.local.entity.SynchronicityEntryEntity
import com.meldelia.app.data.local.entity.TagEntity
import com.meldelia.app.data.local.relation.EntryPersonLink
import com.meldelia.app.data.local.relation.EntryTagLink
import com.meldelia.app.data.local.relation.EntryWithRelations
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

class EntryMapper(
    private val validator: EntryValidator,
) {
    fun toEntity(
        id: String,
        createdAtEpochMs: Long,
        modifiedAtEpochMs: Long,
        values: ValidatedEntryValues,
    ): SynchronicityEntryEntity {
        // The instant is stored as epoch milliseconds, and customTimeGapMs stays null unless the
        // gap carries a custom duration. The location key is derived from the text here so that
        // requireLocation can later check that the two still agree.
        return SynchronicityEntryEntity(
            id = id,
            eventAtEpochMs = values.eventAt.toEpochMilli(),
            eventZoneId = values.eventZoneId,
            createdAtEpochMs = createdAtEpochMs,
            modifiedAtEpochMs = modifiedAtEpochMs,
            triggerEvent = values.triggerEvent,
            matchingEvent = values.matchingEvent,
            timeGapCategoryKey = values.timeGap.category.storageKey,
            customTimeGapMs = values.timeGap.customDuration?.toMillis(),
            typeKey = values.type.storageKey,
            matchingTypeKey = values.matchingType.storageKey,
            triggerCustomType = values.triggerCustomType,
            matchingCustomType = values.matchingCustomType,
            sourceKey = values.source.storageKey,
            customSource = values.customSource,
            significance = values.significance,
            notes = values.notes,
            locationText = values.location,
            locationNormalizedKey = values.location?.normalizeIdentity(),
        )
    }

    /**
     * Each name becomes a dictionary row keyed by its normalized identity and a cross-reference
     * whose position is its list index. decodeTags requires positions 0..n-1, so the list order is
     * the order read back. Two names that normalize to the same key give two cross-references with
     * one key, which decodeTags rejects.
     */
    fun tagWrite(entryId: String, displayNames: List<String>): TagWrite =
        TagWrite(
            dictionaries = displayNames.map { TagEntity(it.normalizeIdentity(), it) },
            crossRefs = displayNames.mapIndexed { position, name ->
                EntryTagCrossRefEntity(entryId, name.normalizeIdentity(), position)
            },
        )

    /**
     * This builds rows in the same shape as tagWrite. On read, decodePeople allows display names
     * of up to 64 code points, where tags allow 32.
     */
    fun personWrite(entryId: String, displayNames: List<String>): PersonWrite =
        PersonWrite(
            dictionaries = displayNames.map { PersonEntity(it.normalizeIdentity(), it) },
            crossRefs = displayNames.mapIndexed { position, name ->
                EntryPersonCrossRefEntity(entryId, name.normalizeIdentity(), position)
            },
        )

    /**
     * The pre-checks reject input the validator would not catch. Examples are a non-canonical id,
     * modifiedAt before createdAt, and instants that storage could not hold exactly.
     */
    fun validateForImport(entry: SynchronicityEntry): ValidatedEntryValues {
        entry.id.requireCanonicalUuid()
        corruptIf(entry.modifiedAt < entry.createdAt)
        // Storage keeps only epoch milliseconds, so an instant with sub-millisecond nanoseconds,
        // such as 1.0000005 s, would not round-trip and is refused.
        entry.eventAt.requireExactMilliseconds()
        entry.createdAt.requireExactMilliseconds()
        entry.modifiedAt.requireExactMilliseconds()
        // A custom type name must not normalize to the storage key of any built-in
        // SynchronicityType.
        entry.triggerCustomType.requireCustomEventTypeDoesNotCollide()
        entry.matchingCustomType.requireCustomEventTypeDoesNotCollide()
        // The zone splits eventAt into a local date and time, which is the form EntryValues takes.
        // The validator rebuilds eventAt from these parts.
        val zone = entry.eventZoneId.decodeZone()
        val localEvent = entry.eventAt.atZone(zone)
        val values = EntryValues(
            eventDate = localEvent.toLocalDate(),
            eventTime = localEvent.toLocalTime(),
            eventZoneId = entry.eventZoneId,
            triggerEvent = entry.triggerEvent,
            matchingEvent = entry.matchingEvent,
            timeGap = entry.timeGap,
            type = entry.type,
            matchingType = entry.matchingType,
            source = entry.source,
            tags = entry.tags,
            significance = entry.significance,
            notes = entry.notes,
            location = entry.location,
            people = entry.people,
            triggerCustomType = entry.triggerCustomType,
            matchingCustomType = entry.matchingCustomType,
            customSource = entry.customSource,
        )
        // A null validatedValues means validation failed. The field-by-field comparison that
        // follows rejects input that validation would have changed, for example by trimming or
        // reordering, so that only data already in canonical form is imported.
        val validated = validator.validate(values).validatedValues ?: corrupt()
        corruptIf(
            validated.eventAt != entry.eventAt ||
                validated.eventZoneId != entry.eventZoneId ||
                validated.triggerEvent != entry.triggerEvent ||
                validated.matchingEvent != entry.matchingEvent ||
                validated.timeGap != entry.timeGap ||
                validated.type != entry.type || validated.matchingType != entry.matchingType ||
                validated.source != entry.source ||
                validated.tags != entry.tags || validated.people != entry.people ||
                validated.significance != entry.significance ||
                validated.notes != entry.notes || validated.location != entry.location ||
                validated.triggerCustomType != entry.triggerCustomType ||
                validated.matchingCustomType != entry.matchingCustomType ||
                validated.customSource != entry.customSource,
        )
        return validated
    }

    /**
     * Tags are decoded before the text checks because a dream tag changes the limits for the
     * matching event and for the notes.
     */
    fun toDomain(aggregate: EntryWithRelations): SynchronicityEntry {
        val entity = aggregate.entry
        val tags = decodeTags(entity.id, aggregate.tagLinks)
        val dream = tags.containsDreamTag()
        entity.id.requireCanonicalUuid()
        corruptIf(entity.modifiedAtEpochMs < entity.createdAtEpochMs)
        entity.triggerEvent.requireRequiredText(200)
        // Dream entries may store an empty matching event. takeIf turns "" into null, so
        // requireOptionalText skips it, while any non-empty value must still be trimmed and at
        // most 200 code points.
        if (dream) {
            // Dream entries may store an empty matching event.
            entity.matchingEvent.takeIf(String::isNotEmpty)
                .requireOptionalText(200)
        } else {
            entity.matchingEvent.requireRequiredText(200)
        }
        // Notes may be up to 10000 code points on dream entries and 500 on others.
        entity.notes.requireOptionalText(
            if (dream) 10000
            else 500,
        )
        entity.triggerCustomType.requireOptionalText(64)
        entity.matchingCustomType.requireOptionalText(64)
        entity.customSource.requireOptionalText(64)
        entity.requireLocation()
        val zone = entity.eventZoneId.decodeZone()
        val type = entity.typeKey.decodeType()
        val matchingType = entity.matchingTypeKey.decodeType()
        val source = entity.sourceKey.decodeSource()
        val timeGap = entity.decodeTimeGap()
        val people = decodePeople(entity.id, aggregate.personLinks)
        val eventAt = Instant.ofEpochMilli(entity.eventAtEpochMs)
        val localEvent = eventAt.atZone(zone)
        // Validation runs on the decoded values so that stored rows obey the same rules as new
        // input.
        val validated = validator.validate(
            EntryValues(
                eventDate = localEvent.toLocalDate(),
                eventTime = localEvent.toLocalTime(),
                eventZoneId = entity.eventZoneId,
                triggerEvent = entity.triggerEvent,
                matchingEvent = entity.matchingEvent,
                timeGap = timeGap,
                type = type,
                matchingType = matchingType,
                source = source,
                tags = tags,
                significance = entity.significance,
                notes = entity.notes,
                location = entity.locationText,
                people = people,
                triggerCustomType = entity.triggerCustomType,
                matchingCustomType = entity.matchingCustomType,
                customSource = entity.customSource,
            ),
        ).validatedValues ?: corrupt()
        // This requires that validation left the stored instant, text fields, tags and people
        // unchanged.
        corruptIf(
            validated.eventAt != eventAt ||
                validated.triggerEvent != entity.triggerEvent ||
                validated.matchingEvent != entity.matchingEvent ||
                validated.tags != tags || validated.people != people ||
                validated.notes != entity.notes || validated.location != entity.locationText ||
                validated.triggerCustomType != entity.triggerCustomType ||
                validated.matchingCustomType != entity.matchingCustomType ||
                validated.customSource != entity.customSource,
        )
        return SynchronicityEntry(
            id = entity.id,
            eventAt = eventAt,
            eventZoneId = entity.eventZoneId,
            createdAt = Instant.ofEpochMilli(entity.createdAtEpochMs),
            modifiedAt = Instant.ofEpochMilli(entity.modifiedAtEpochMs),
            triggerEvent = entity.triggerEvent,
            matchingEvent = entity.matchingEvent,
            timeGap = timeGap,
            type = type,
            matchingType = matchingType,
            source = source,
            tags = tags,
            significance = entity.significance,
            notes = entity.notes,
            location = entity.locationText,
            people = people,
            triggerCustomType = entity.triggerCustomType,
            matchingCustomType = entity.matchingCustomType,
            customSource = entity.customSource,
        )
    }

    /**
     * The string must parse and then format back identically. For example, "1-2-3-4-5" parses but
     * formats as "00000001-0002-0003-0004-000000000005", and uppercase hex formats as lowercase,
     * so both are rejected.
     */
    private fun String.requireCanonicalUuid() {
        val parsed = try {
            UUID.fromString(this)
        } catch (_: IllegalArgumentException) {
            corrupt()
        }
        corruptIf(parsed.toString() != this)
    }

    /**
     * toEpochMilli throws ArithmeticException when the instant lies outside the range of a long in
     * milliseconds. The round trip then rejects any leftover sub-millisecond part.
     */
    private fun Instant.requireExactMilliseconds() {
        val exactMilliseconds = try {
            toEpochMilli()
        } catch (_: ArithmeticException) {
            corrupt()
        }
        corruptIf(Instant.ofEpochMilli(exactMilliseconds) != this)
    }

    /**
     * A null custom type is allowed. Otherwise it is compared, after normalization, with the
     * normalized storage key of every built-in type.
     */
    private fun String?.requireCustomEventTypeDoesNotCollide() {
        if (this == null) return
        val normalized = normalizeIdentity()
        corruptIf(
            SynchronicityType.entries.any {
                it.storageKey.normalizeIdentity() == normalized
            },
        )
    }

    /**
     * Required text must be non-blank and have no leading or trailing whitespace. Its length is
     * counted in Unicode code points, so a surrogate pair counts as one.
     */
    private fun String.requireRequiredText(maximumCodePoints: Int) {
        corruptIf(isBlank() || this != trim())
        corruptIf(unicodeCodePointCount() > maximumCodePoints)
    }

    /**
     * This is the same check as requireRequiredText, except that null passes.
     */
    private fun String?.requireOptionalText(maximumCodePoints: Int) {
        if (this == null) return
        corruptIf(isBlank() || this != trim())
        corruptIf(unicodeCodePointCount() > maximumCodePoints)
    }

    /**
     * Location text and its normalized key must be both null or both present. When present, the
     * text is at most 100 code points and must normalize to exactly the stored key.
     */
    private fun SynchronicityEntryEntity.requireLocation() {
        val text = locationText
        val normalized = locationNormalizedKey
        corruptIf((text == null) != (normalized == null))
        if (text != null && normalized != null) {
            text.requireOptionalText(100)
            corruptIf(text.normalizeIdentity() != normalized)
        }
    }

    /**
     * ZoneId.of throws DateTimeException, or its ZoneRulesException subclass, for malformed or
     * unknown zone ids.
     */
    private fun String.decodeZone(): ZoneId =
        try {
            ZoneId.of(this)
        } catch (_: DateTimeException) {
            corrupt()
        }

    /**
     * Matching is exact against storage keys, with no normalization, so a key that differs only in
     * case counts as corrupt.
     */
    private fun String.decodeType(): SynchronicityType =
        SynchronicityType.entries.firstOrNull { it.storageKey == this } ?: corrupt()

    private fun String.decodeSource(): SynchronicitySource =
        SynchronicitySource.entries.firstOrNull { it.storageKey == this } ?: corrupt()

    /**
     * Only the Custom category may carry a duration, and it must carry one in the range from 1 ms
     * to MAX_CUSTOM_DURATION. Every other category must have a null duration.
     */
    private fun SynchronicityEntryEntity.decodeTimeGap(): TimeGap {
        val category = TimeGapCategory.entries.firstOrNull { it.storageKey == timeGapCategoryKey }
            ?: corrupt()
        if (category != TimeGapCategory.Custom) {
            corruptIf(customTimeGapMs != null)
            return TimeGap(category)
        }
        corruptIf(customTimeGapMs == null)
        val milliseconds = customTimeGapMs ?: corrupt()
        corruptIf(
            milliseconds !in 1..EntryValidationPolicy.MAX_CUSTOM_DURATION.toMillis(),
        )
        return TimeGap(category, Duration.ofMillis(milliseconds))
    }

    /**
     * At most 10 links are accepted. After sorting by position, each position must equal its
     * index, so positions [0, 2] fail at index 1. Each normalized key may appear once, and each
     * link must point to this entry and have a dictionary row with the same key.
     */
    private fun decodeTags(entryId: String, links: List<EntryTagLink>): List<String> {
        corruptIf(links.size > 10)
        val ordered = links.sortedBy { it.crossRef.position }
        val seenKeys = linkedSetOf<String>()
        return ordered.mapIndexed { index, link ->
            val reference = link.crossRef
            corruptIf(
                reference.entryId != entryId ||
                    reference.position != index ||
                    !seenKeys.add(reference.normalizedKey),
            )
            val dictionary = link.dictionary ?: corrupt()
            corruptIf(dictionary.normalizedKey != reference.normalizedKey)
            // Tag display names must be trimmed, non-blank, at most 32 code points and normalize
            // to their dictionary key.
            dictionary.displayName.requireDictionary(
                dictionary.normalizedKey,
                32,
            )
            dictionary.displayName
        }
    }

    /**
     * This mirrors decodeTags for people, but allows display names of up to 64 code points.
     */
    private fun decodePeople(entryId: String, links: List<EntryPersonLink>): List<String> {
        corruptIf(links.size > 10)
        val ordered = links.sortedBy { it.crossRef.position }
        val seenKeys = linkedSetOf<String>()
        return ordered.mapIndexed { index, link ->
            val reference = link.crossRef
            corruptIf(
                reference.entryId != entryId ||
                    reference.position != index ||
                    !seenKeys.add(reference.normalizedKey),
            )
            val dictionary = link.dictionary ?: corrupt()
            corruptIf(dictionary.normalizedKey != reference.normalizedKey)
            dictionary.displayName.requireDictionary(
                dictionary.normalizedKey,
                64,
            )
            dictionary.displayName
        }
    }

    /**
     * The display name must pass the required-text checks and normalize to the key it is stored
     * under.
     */
    private fun String.requireDictionary(normalizedKey: String, maximumCodePoints: Int) {
        requireRequiredText(maximumCodePoints)
        corruptIf(normalizeIdentity() != normalizedKey)
    }

    private fun corruptIf(condition: Boolean) {
        if (condition) corrupt()
    }

    /**
     * The Nothing return type lets corrupt() stand on the right of elvis operators and inside
     * catch blocks that must yield a value.
     */
    private fun corrupt(): Nothing = throw StorageException.CorruptData()
}
