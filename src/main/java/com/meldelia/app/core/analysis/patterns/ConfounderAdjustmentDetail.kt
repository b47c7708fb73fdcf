/*
 * Records how a pattern's lift holds up after splitting entries by a confounding factor,
 * optionally for one subject. It keeps the adjusted lift, the retained share of the original
 * effect, and the per-stratum counts. The public constructor passes the strata through
 * ownedImmutableList, while init rejects bad keys and out-of-range numbers on every construction.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class ConfounderAdjustmentDetail private constructor(
    val factorKey: String,
    val subjectKey: String?,
    val adjustedLift: Double,
    val retention: Double,
    val strata: List<ConfounderStratumDetail>,
    // Marks construction through the public constructor, which takes its own copy of the strata.
    private val immutableMarker: RobustnessImmutableMarker
) {
    constructor(
        factorKey: String,
        subjectKey: String?,
        adjustedLift: Double,
        retention: Double,
        strata: List<ConfounderStratumDetail>
    ) : this(
        factorKey,
        subjectKey,
        adjustedLift,
        retention,
        ownedImmutableList(strata),
        RobustnessImmutableMarker
    )

    init {
        requireNormalizedRelationshipKey("Confounder factor", factorKey)
        subjectKey?.let { requireNormalizedRelationshipKey("Confounder subject", it) }
        // Lift is a ratio of counts, so it may be zero but never negative, NaN or infinite.
        require(adjustedLift.isFinite() && adjustedLift >= 0.0) {
            "Adjusted lift must be finite and nonnegative"
        }
        // Retention is a fraction: 0.4 means 40% of the effect remains after adjustment.
        require(retention.isFinite() && retention in 0.0..1.0) {
            "Retention must be finite and within 0 through 1"
        }
        // A single stratum would not split the data at all, so at least two are required.
        require(strata.size >= 2) { "A confounder requires at least two strata" }
        // Stratum keys identify groups, and two strata with the same key would count one group
        // twice.
        require(strata.map(ConfounderStratumDetail::key).distinct().size == strata.size) {
            "Confounder stratum keys must be unique"
        }
    }
}
