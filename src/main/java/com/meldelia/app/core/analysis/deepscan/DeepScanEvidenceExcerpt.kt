/*
 * Describes one evidence excerpt from an entry, with people and place shown only as numbered
 * aliases. The public constructor copies the person aliases into an owned immutable list. Init
 * then rejects blank IDs, negative times, overlong text and malformed aliases. The public copy
 * rebuilds the object through the public constructor, so the list is copied again and every check
 * runs again.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class DeepScanEvidenceExcerpt private constructor(
    val entryId: String,
    val eventAtEpochMs: Long,
    val sourceKey: String,
    val triggerText: String,
    val matchingText: String,
    val context: String?,
    val personAliases: List<String>,
    val locationAlias: String?,
    // Keeps the private constructor apart from the public one, which takes an owned copy of the list.
    private val immutableMarker: DeepScanCandidateImmutableMarker,
) {
    constructor(
        entryId: String,
        eventAtEpochMs: Long,
        sourceKey: String,
        triggerText: String,
        matchingText: String,
        context: String?,
        personAliases: List<String>,
        locationAlias: String?,
    ) : this(
        entryId,
        eventAtEpochMs,
        sourceKey,
        triggerText,
        matchingText,
        context,
        ownedImmutableList(personAliases),
        locationAlias,
        DeepScanCandidateImmutableMarker,
    )

    init {
        require(entryId.isNotBlank()) { "Evidence entry ID must not be blank" }
        // Zero, the epoch itself, is allowed; only negative times fail.
        require(eventAtEpochMs >= 0L) { "Evidence time must not be negative" }
        require(sourceKey.isNotBlank()) { "Evidence source key must not be blank" }
        // The limit counts code points, so a character stored as a surrogate pair counts once, not
        // twice.
        require(triggerText.codePointCount(0, triggerText.length) <= 200)
        require(matchingText.codePointCount(0, matchingText.length) <= 200)
        // A null context skips the length check; a non-null context passes only at 240 code points
        // or fewer.
        require(context == null || context.codePointCount(0, context.length) <= 240)
        require(personAliases.distinct().size == personAliases.size)
        // Each alias must match the whole pattern, as "Person 3" does. "Person 0" and "Person 03"
        // fail because the first digit must be 1 to 9.
        require(personAliases.all(PERSON_ALIAS_PATTERN::matches))
        require(locationAlias == null || LOCATION_ALIAS_PATTERN.matches(locationAlias))
    }

    /**
     * This overload of copy leaves out the marker and calls the public constructor, so a passed
     * list is copied again and init checks it again.
     */
    fun copy(
        entryId: String = this.entryId,
        eventAtEpochMs: Long = this.eventAtEpochMs,
        sourceKey: String = this.sourceKey,
        triggerText: String = this.triggerText,
        matchingText: String = this.matchingText,
        context: String? = this.context,
        personAliases: List<String> = this.personAliases,
        locationAlias: String? = this.locationAlias,
    ): DeepScanEvidenceExcerpt =
        DeepScanEvidenceExcerpt(
            entryId,
            eventAtEpochMs,
            sourceKey,
            triggerText,
            matchingText,
            context,
            personAliases,
            locationAlias,
        )

    private companion object {
        val PERSON_ALIAS_PATTERN = Regex("Person [1-9][0-9]*")
        val LOCATION_ALIAS_PATTERN = Regex("Location [1-9][0-9]*")
    }
}
