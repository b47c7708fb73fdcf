/*
 * Holds one synchronicity entry's extracted features: categories, identities, calendar fields and
 * text features. Every instance is checked so that its calendar fields agree with each other and
 * its ID agrees with the source entry. Callers use the public constructor, which supplies the
 * marker itself. Because of @ConsistentCopyVisibility, copy() is as private as the primary
 * constructor, so outside code can only build rows through the public constructor.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.analysis.TimeOfDayBucket
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.ownedImmutableList
import java.time.LocalDate
import java.time.Month

/**
 * Immutable entry-level feature row.
 *
 * The public constructor routes [tags] and [people] through [ownedImmutableList] before delegating
 * to the private primary constructor, which additionally requires [immutableMarker].
 */
@ConsistentCopyVisibility
data class AnalysisEntry private constructor(
    val entryId: String,
    val sourceEntry: SynchronicityEntry,
    val triggerCategory: IdentityFeature,
    val matchingCategory: IdentityFeature,
    val witnessIdentity: IdentityFeature?,
    val tags: List<IdentityFeature>,
    val people: List<IdentityFeature>,
    val location: IdentityFeature?,
    val localDate: LocalDate,
    val hour: Int,
    val timeOfDayBucket: TimeOfDayBucket,
    val isoWeekday: Int,
    val isWeekend: Boolean,
    val month: Month,
    val triggerText: TextFieldFeatures,
    val matchingText: TextFieldFeatures,
    val descriptionText: TextFieldFeatures,
    val combinedText: TextFieldFeatures,
    private val immutableMarker: FeatureImmutableMarker
) {
    /**
     * Runs for every instance, whichever constructor made it, so any existing row has passed these
     * checks; a failed check throws IllegalArgumentException.
     */
    init {
        require(entryId.isNotBlank()) { "Entry ID must not be blank" }
        // Ties the row to its source, so an entryId of "a1" paired with an entry whose id is "a2"
        // throws.
        require(entryId == sourceEntry.id) { "Entry ID must match the source entry" }
        require(hour in 0..23) { "Hour must be within 0 through 23" }
        // Uses ISO numbering as in java.time DayOfWeek.value: Monday is 1 and Sunday is 7.
        require(isoWeekday in 1..7) { "ISO weekday must be within 1 through 7" }
        // month repeats localDate's month and must equal it, so a date in March needs Month.MARCH.
        require(month == localDate.month) { "Month must match the local date" }
        // Only ISO days 6 and 7 count as weekend, so a Friday (5) must carry false.
        require(isWeekend == (isoWeekday == 6 || isoWeekday == 7)) {
            "Weekend flag must match the ISO weekday"
        }
    }

    /**
     * This is the only constructor callable from outside, so callers never handle
     * FeatureImmutableMarker.
     */
    constructor(
        entryId: String,
        sourceEntry: SynchronicityEntry,
        triggerCategory: IdentityFeature,
        matchingCategory: IdentityFeature,
        witnessIdentity: IdentityFeature?,
        tags: List<IdentityFeature>,
        people: List<IdentityFeature>,
        location: IdentityFeature?,
        localDate: LocalDate,
        hour: Int,
        timeOfDayBucket: TimeOfDayBucket,
        isoWeekday: Int,
        isWeekend: Boolean,
        month: Month,
        triggerText: TextFieldFeatures,
        matchingText: TextFieldFeatures,
        descriptionText: TextFieldFeatures,
        combinedText: TextFieldFeatures
    ) : this(
        entryId = entryId,
        sourceEntry = sourceEntry,
        triggerCategory = triggerCategory,
        matchingCategory = matchingCategory,
        witnessIdentity = witnessIdentity,
        tags = ownedImmutableList(tags),
        people = ownedImmutableList(people),
        location = location,
        localDate = localDate,
        hour = hour,
        timeOfDayBucket = timeOfDayBucket,
        isoWeekday = isoWeekday,
        isWeekend = isWeekend,
        month = month,
        triggerText = triggerText,
        matchingText = matchingText,
        descriptionText = descriptionText,
        combinedText = combinedText,
        immutableMarker = FeatureImmutableMarker
    )
}
