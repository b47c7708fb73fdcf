/*
 * Holds a fixed-length time range together with the IDs of the entries that support it. The public
 * constructor copies the IDs into an owned immutable list. The private constructor takes a marker
 * so that its signature differs from the public one. The init block validates every instance
 * either constructor builds.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Instant

@ConsistentCopyVisibility
data class RollingActivity private constructor(
    val days: Int,
    val startInclusive: Instant,
    val endExclusive: Instant,
    val supportingEntryIds: List<String>,
    private val immutableMarker: TemporalImmutableMarker,
) {
    // Public entry point; takes an owned immutable copy of the supporting IDs.
    constructor(
        days: Int,
        startInclusive: Instant,
        endExclusive: Instant,
        supportingEntryIds: List<String>,
    ) : this(
        days,
        startInclusive,
        endExclusive,
        supportingEntryIds.ownedImmutableList(),
        TemporalImmutableMarker,
    )

    /**
     * Rejects zero or negative day counts and a range whose start is not before its end, so equal
     * instants fail. It then checks the IDs with requireNonBlankUniqueIds under this label.
     */
    init {
        require(days > 0) { "Rolling activity days must be positive" }
        require(startInclusive < endExclusive) { "Rolling activity range must be positive" }
        requireNonBlankUniqueIds("Rolling activity supporting entry", supportingEntryIds)
    }

    /**
     * Derived from the ID list on each read, so it cannot disagree with it.
     */
    val count: Int get() = supportingEntryIds.size
}
