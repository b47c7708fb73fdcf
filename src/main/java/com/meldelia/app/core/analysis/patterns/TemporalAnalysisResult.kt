/*
 * Holds the combined output of the temporal analyses: pattern candidates, an interval summary,
 * bursts, trends, anomalies, sequences and rolling activity. The public constructor passes each
 * list through ownedImmutableList, while the interval summary is stored as given.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

/**
 * With a private primary constructor and ConsistentCopyVisibility, the generated copy is private
 * as well, so outside callers can only build instances through the secondary constructor.
 */
@ConsistentCopyVisibility
data class TemporalAnalysisResult private constructor(
    val temporalCandidates: List<PatternCandidate>,
    val intervals: IntervalSummary,
    val bursts: List<BurstCandidate>,
    val trends: List<TrendCandidate>,
    val anomalies: List<AnomalyCandidate>,
    val sequences: List<SequenceCandidate>,
    val rollingActivity: List<RollingActivity>,
    private val immutableMarker: TemporalImmutableMarker
) {
    /**
     * Supplies the fixed marker, which keeps this signature distinct from the private one.
     */
    constructor(
        temporalCandidates: List<PatternCandidate>,
        intervals: IntervalSummary,
        bursts: List<BurstCandidate>,
        trends: List<TrendCandidate>,
        anomalies: List<AnomalyCandidate>,
        sequences: List<SequenceCandidate>,
        rollingActivity: List<RollingActivity>
    ) : this(
        temporalCandidates = temporalCandidates.ownedImmutableList(),
        intervals = intervals,
        bursts = bursts.ownedImmutableList(),
        trends = trends.ownedImmutableList(),
        anomalies = anomalies.ownedImmutableList(),
        sequences = sequences.ownedImmutableList(),
        rollingActivity = rollingActivity.ownedImmutableList(),
        immutableMarker = TemporalImmutableMarker
    )
}
