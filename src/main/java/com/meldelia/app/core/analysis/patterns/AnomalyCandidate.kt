/*
 * Records one time window whose event count stands out against earlier windows, together with the
 * median, MAD and robust z-score behind that judgement. Callers use the public constructor, which
 * runs both lists through ownedImmutableList and passes the marker to the private primary
 * constructor. The init block then checks every field on each construction.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Duration
import java.time.Instant

/**
 * Time-windowed robust anomaly candidate.
 */
@ConsistentCopyVisibility
public data class AnomalyCandidate private constructor(
    val canonicalKey: String,
    val window: Duration,
    val startInclusive: Instant,
    val endExclusive: Instant,
    val observedCount: Int,
    val baselineMedian: Double,
    val medianAbsoluteDeviation: Double,
    val robustZScore: Double,
    val historicalWindowCounts: List<Int>,
    val supportingEntryIds: List<String>,
    // Only lets the public constructor hand over lists it has already copied.
    private val immutableMarker: TemporalImmutableMarker,
) {

    /**
     * Takes the same parameters as the primary constructor except the marker, which only this path
     * supplies.
     */
    public constructor(
        canonicalKey: String,
        window: Duration,
        startInclusive: Instant,
        endExclusive: Instant,
        observedCount: Int,
        baselineMedian: Double,
        medianAbsoluteDeviation: Double,
        robustZScore: Double,
        historicalWindowCounts: List<Int>,
        supportingEntryIds: List<String>,
    ) : this(
        canonicalKey,
        window,
        startInclusive,
        endExclusive,
        observedCount,
        baselineMedian,
        medianAbsoluteDeviation,
        robustZScore,
        ownedImmutableList(historicalWindowCounts),
        ownedImmutableList(supportingEntryIds),
        TemporalImmutableMarker,
    )

    init {
        requireNormalizedKey(canonicalKey)
        require(!window.isZero && !window.isNegative) { "Anomaly window must be positive" }
        require(startInclusive < endExclusive) { "Anomaly range must be positive" }
        // The observed count is the number of supporting entries, so a count of 3 needs exactly
        // three ids, and an empty window is never a candidate.
        require(observedCount == supportingEntryIds.size && observedCount > 0) {
            "Anomaly evidence must match a positive observed count"
        }
        require(baselineMedian.isFinite() && baselineMedian >= 0.0) {
            "Anomaly baseline median must be finite and nonnegative"
        }
        // Zero is rejected, so a history such as 2, 2, 2, 5 (median 2, deviations 0, 0, 0, 3, MAD
        // 0) cannot yield a candidate.
        require(medianAbsoluteDeviation.isFinite() && medianAbsoluteDeviation > 0.0) {
            "Anomaly MAD must be finite and positive"
        }
        require(robustZScore.isFinite() && robustZScore >= 0.0) {
            "Anomaly score must be finite and nonnegative"
        }
        // At least one earlier window count is required, and zero counts are allowed.
        require(
            historicalWindowCounts.isNotEmpty() &&
                historicalWindowCounts.all { it >= 0 },
        ) { "Anomaly history must contain nonnegative window counts" }
        requireNonBlankUniqueIds("Anomaly supporting entry", supportingEntryIds)
    }

}
