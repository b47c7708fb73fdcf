/*
 * Holds a feature with the distinct ids of the entries supporting it. The public constructor and
 * copy both reach the private constructor, whose init check applies to every instance.
 */
package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class DreamPattern private constructor(
    val feature: DreamFeature,
    val supportingEntryIds: List<String>,
    private val immutableMarker: DreamImmutableMarker,
) {
    /**
     * Runs on the copied list; duplicate ids such as [a, a] throw IllegalArgumentException.
     */
    init { require(supportingEntryIds.distinct().size == supportingEntryIds.size) }

    // Supporting ids are always stored as an owned immutable copy.
    constructor(feature: DreamFeature, supportingEntryIds: List<String>) :
        this(feature, ownedImmutableList(supportingEntryIds), DreamImmutableMarker)

    /**
     * Equals the number of distinct entries, since duplicates are rejected.
     */
    val count: Int get() = supportingEntryIds.size

    fun copy(
        feature: DreamFeature = this.feature,
        supportingEntryIds: List<String> = this.supportingEntryIds,
    ): DreamPattern = DreamPattern(feature, supportingEntryIds)
}
