/*
 * Holds one detected burst of entries in a fixed time window. Its metrics must carry a baseline
 * and a lift. Callers use the public constructor, which passes the supporting ids through
 * ownedImmutableList and supplies the marker. Every construction path, including copy, runs the
 * init checks, so an invalid burst cannot exist.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Duration
import java.time.Instant

@ConsistentCopyVisibility
data class BurstCandidate private constructor(
    val canonicalKey: String,
    val window: Duration,
    val startInclusive: Instant,
    val endExclusive: Instant,
    val metrics: PatternMetrics,
    val supportingEntryIds: List<String>,
    val stageCeiling: EvidenceStage,
    // Marks construction through the public constructor, which takes its own copy of the ids.
    private val immutableMarker: TemporalImmutableMarker
) {
    constructor(
        canonicalKey: String,
        window: Duration,
        startInclusive: Instant,
        endExclusive: Instant,
        metrics: PatternMetrics,
        supportingEntryIds: List<String>,
        stageCeiling: EvidenceStage
    ) : this(
        canonicalKey,
        window,
        startInclusive,
        endExclusive,
        metrics,
        ownedImmutableList(supportingEntryIds),
        stageCeiling,
        TemporalImmutableMarker
    )

    init {
        requireNormalizedKey(canonicalKey)
        require(!window.isZero && !window.isNegative) { "Burst window must be positive" }
        // The bounds are half-open, and endExclusive must be exactly startInclusive plus window.
        // For example, a one-hour window whose end is one second late fails this check.
        require(Duration.between(startInclusive, endExclusive) == window) {
            "Burst bounds must match the configured window"
        }
        // Ids must be non-blank and distinct, so each entry counts once toward the observed total.
        requireNonBlankUniqueIds("Burst supporting entry", supportingEntryIds)
        // With three unique supporting ids, observedCount must be exactly 3.
        require(metrics.observedCount == supportingEntryIds.size) {
            "Burst evidence must match observed count"
        }
        // A burst is judged against a baseline, so the expected count and lift are mandatory here.
        require(metrics.expectedCount != null && metrics.lift != null) {
            "Burst baseline and lift must be present"
        }
    }
}
