/*
 * Checks a raw journal entry's values field by field and builds either a list of problems or a
 * cleaned-up copy of the entry. validate runs every check in one pass, without stopping at the
 * first failure. Each helper trims its input and records at most one code per field in a shared
 * mutable issues map. Helpers return their trimmed values even when they flag them, but those
 * values are only used when the map ends up empty. The event date, time and zone are turned into
 * an Instant last, so a bad zone or a time skipped by a clock change shows up next to the other
 * field errors.
 */
package com.meldelia.app.core.validation

import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.isDreamJournalEntry
import com.meldelia.app.core.model.isRatedSignificance
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

class EntryValidator {

    /**
     * The map keeps one code per field, so a later write to the same field replaces an earlier
     * one. Within each helper, the first matching branch of its when decides which code is kept.
     */
    fun validate(values: EntryValues): EntryValidationResult {
        val issues = mutableMapOf<EntryField, ValidationCode>()
        val triggerEvent = normalizeRequiredText(
            value = values.triggerEvent,
            field = EntryField.Trigger,
            maximumCodePoints = 200,
            issues = issues,
        )
        // For dream journal entries the matching event may be blank, and orEmpty stores it as "".
        // For all other entries it is required.
        val matchingEvent = if (values.isDreamJournalEntry()) {
            normalizeOptionalText(
                value = values.matchingEvent,
                field = EntryField.Matching,
                maximumCodePoints = 200,
                issues = issues,
            ).orEmpty()
        } else {
            normalizeRequiredText(
                value = values.matchingEvent,
                field = EntryField.Matching,
                maximumCodePoints = 200,
                issues = issues,
            )
        }
        val timeGap = validateTimeGap(values.timeGap, issues)
        val triggerCustomType = normalizeCustomEventType(
            value = values.triggerCustomType,
            builtInType = values.type,
            field = EntryField.TriggerType,
            issues = issues,
        )
        val matchingCustomType = normalizeCustomEventType(
            value = values.matchingCustomType,
            builtInType = values.matchingType,
            field = EntryField.MatchingType,
            issues = issues,
        )
        val customSource = normalizeCustomSource(
            value = values.customSource,
            builtInSource = values.source,
            issues = issues,
        )
        val tags = normalizeNamedValues(
            values = values.tags,
            field = EntryField.Tags,
            maximumValues = 10,
            maximumCodePoints = 32,
            issues = issues,
        )
        // Zero counts as no rating and always passes; any other value must satisfy
        // isRatedSignificance.
        if (values.significance != 0 && !values.significance.isRatedSignificance) {
            issues[EntryField.Significance] = ValidationCode.OutOfRange
        }
        // Dream journal notes may run to 10000 code points, other notes to 500.
        val notes = normalizeOptionalText(
            value = values.notes,
            field = EntryField.Notes,
            maximumCodePoints = if (values.isDreamJournalEntry()) 10000 else 500,
            issues = issues,
        )
        val eventAt = resolveEventInstant(values, issues)
        val location = normalizeOptionalText(
            value = values.location,
            field = EntryField.Location,
            maximumCodePoints = 100,
            issues = issues,
        )
        val people = normalizeNamedValues(
            values = values.people,
            field = EntryField.People,
            maximumValues = 10,
            maximumCodePoints = 64,
            issues = issues,
        )

        // resolveEventInstant records an issue whenever it returns null, so this null check adds
        // no new failure case. It only lets eventAt be used as a non-null value.
        return if (issues.isEmpty() && eventAt != null) {
            EntryValidationResult(
                issues = emptyMap(),
                validatedValues = ValidatedEntryValues(
                    eventAt = eventAt,
                    eventZoneId = values.eventZoneId,
                    triggerEvent = triggerEvent,
                    matchingEvent = matchingEvent,
                    timeGap = timeGap,
                    type = values.type,
                    matchingType = values.matchingType,
                    source = values.source,
                    tags = tags,
                    significance = values.significance,
                    notes = notes,
                    location = location,
                    people = people,
                    triggerCustomType = triggerCustomType,
                    matchingCustomType = matchingCustomType,
                    customSource = customSource,
                ),
            )
        } else {
            // toMap hands the caller a separate read-only copy of the map that was filled during
            // validation.
            EntryValidationResult(issues = issues.toMap(), validatedValues = null)
        }
    }

    private fun normalizeRequiredText(
        value: String,
        field: EntryField,
        maximumCodePoints: Int,
        issues: MutableMap<EntryField, ValidationCode>,
    ): String {
        // Whitespace-only input trims to "" and is reported as Required, never as TooLong.
        val normalized = value.trim()
        when {
            normalized.isEmpty() -> issues[field] = ValidationCode.Required
            normalized.unicodeCodePointCount() > maximumCodePoints ->
                issues[field] = ValidationCode.TooLong
        }
        return normalized
    }

    private fun normalizeOptionalText(
        value: String?,
        field: EntryField,
        maximumCodePoints: Int,
        issues: MutableMap<EntryField, ValidationCode>,
    ): String? {
        // Blank input becomes null, so an optional field that holds only spaces is stored as
        // absent.
        val normalized = value?.trim()?.takeIf { it.isNotEmpty() }
        if (normalized != null && normalized.unicodeCodePointCount() > maximumCodePoints) {
            issues[field] = ValidationCode.TooLong
        }
        return normalized
    }

    private fun normalizeNamedValues(
        values: List<String>,
        field: EntryField,
        maximumValues: Int,
        maximumCodePoints: Int,
        issues: MutableMap<EntryField, ValidationCode>,
    ): List<String> {
        // Values with the same identity are kept once, first spelling wins.
        val normalizedByIdentity = linkedMapOf<String, String>()
        values.forEach { candidate ->
            val normalized = candidate.trim()
            if (normalized.isNotEmpty()) {
                // The identity key decides what counts as a duplicate. For example, ["a", " a ",
                // ""] keeps one "a" and drops the empty entry.
                normalizedByIdentity.putIfAbsent(normalized.normalizeIdentity(), normalized)
            }
        }

        when {
            // Limits are checked after duplicates are removed, and TooLong takes priority. With 11
            // distinct values where one is too long, only TooLong is reported.
            normalizedByIdentity.values.any { it.unicodeCodePointCount() > maximumCodePoints } ->
                issues[field] = ValidationCode.TooLong
            normalizedByIdentity.size > maximumValues -> issues[field] = ValidationCode.TooMany
        }
        return normalizedByIdentity.values.toList()
    }

    private fun normalizeCustomEventType(
        value: String?,
        builtInType: SynchronicityType,
        field: EntryField,
        issues: MutableMap<EntryField, ValidationCode>,
    ): String? {
        // A blank custom type is dropped silently, even when the built-in type is not Other.
        val normalized = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        when {
            // A custom label is only accepted with the Other type. Otherwise CustomTypeNotAllowed
            // is reported, whatever its length.
            builtInType != SynchronicityType.Other ->
                issues[field] = ValidationCode.CustomTypeNotAllowed
            normalized.unicodeCodePointCount() > 64 ->
                issues[field] = ValidationCode.TooLong
        }
        return normalized
    }

    private fun normalizeCustomSource(
        value: String?,
        builtInSource: SynchronicitySource,
        issues: MutableMap<EntryField, ValidationCode>,
    ): String? {
        // The custom source is flagged under EntryField.Source, the same key used for the built-in
        // source selection.
        val normalized = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        when {
            builtInSource != SynchronicitySource.Other ->
                issues[EntryField.Source] = ValidationCode.CustomSourceNotAllowed
            normalized.unicodeCodePointCount() > 64 ->
                issues[EntryField.Source] = ValidationCode.TooLong
        }
        return normalized
    }

    private fun validateTimeGap(
        timeGap: TimeGap,
        issues: MutableMap<EntryField, ValidationCode>,
    ): TimeGap {
        // Only the Custom category may carry a duration. Unspecified and every other category
        // reject one in the same way.
        when (timeGap.category) {
            TimeGapCategory.Unspecified -> {
                if (timeGap.customDuration != null) {
                    issues[EntryField.TimeGap] = ValidationCode.DurationNotAllowed
                }
            }
            TimeGapCategory.Custom -> validateCustomDuration(timeGap.customDuration, issues)
            else -> {
                if (timeGap.customDuration != null) {
                    issues[EntryField.TimeGap] = ValidationCode.DurationNotAllowed
                }
            }
        }
        // The time gap is returned unchanged; it is only checked, never normalized.
        return timeGap
    }

    private fun validateCustomDuration(
        duration: Duration?,
        issues: MutableMap<EntryField, ValidationCode>,
    ) {
        when {
            // Range problems take priority over precision, so a negative duration with leftover
            // nanoseconds is reported as OutOfRange.
            duration == null -> issues[EntryField.TimeGap] = ValidationCode.DurationRequired
            duration.isZero || duration.isNegative ||
                duration > EntryValidationPolicy.MAX_CUSTOM_DURATION ->
                issues[EntryField.TimeGap] = ValidationCode.OutOfRange
            // Durations finer than one millisecond are rejected.
            duration.nano % 1_000_000 != 0 ->
                issues[EntryField.TimeGap] = ValidationCode.SubMillisecondPrecision
        }
    }

    private fun resolveEventInstant(
        values: EntryValues,
        issues: MutableMap<EntryField, ValidationCode>,
    ): Instant? {
        val zone = try {
            // An unknown or malformed zone ID throws DateTimeException, which is recorded here,
            // and no instant is produced.
            ZoneId.of(values.eventZoneId)
        } catch (e: DateTimeException) {
            issues[EntryField.EventZone] = ValidationCode.InvalidZone
            return null
        }

        // A local time inside a DST gap has no valid offset; in an overlap the first offset is used.
        val localDateTime = values.eventDate.atTime(values.eventTime)
        // Clocks jumping forward from 02:00 to 03:00 give an empty list for 02:30. Clocks falling
        // back give two offsets for the repeated hour.
        val offsets = zone.rules.getValidOffsets(localDateTime)
        if (offsets.isEmpty()) {
            issues[EntryField.EventTime] = ValidationCode.NonexistentLocalTime
            return null
        }
        // In an overlap, java.time lists the offset before the transition first. So a repeated
        // 02:30 resolves to the earlier of the two instants.
        return localDateTime.toInstant(offsets.first())
    }
}
