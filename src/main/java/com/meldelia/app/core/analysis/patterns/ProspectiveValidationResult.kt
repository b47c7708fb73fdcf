/*
 * Holds the result of testing a historical pattern checkpoint on later entries, and refuses any
 * instance whose parts disagree. The public constructor passes both id lists through
 * ownedImmutableList, then delegates to the private one. The init block requires nonblank unique
 * ids, metrics counts equal to the two list sizes, every supporting id inside the future ids, and
 * a status equal to what prospectiveStatus derives from the metrics and the checkpoint's
 * historical lift.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class ProspectiveValidationResult private constructor(
    val historicalCheckpoint: PatternDiscoveryCheckpoint,
    val metrics: ProspectiveMetrics,
    val status: ProspectiveStatus,
    val futureEntryIds: List<String>,
    val supportingEntryIds: List<String>,
    // Sets the private constructor apart from the public one, which copies the id lists first.
    private val immutableMarker: RobustnessImmutableMarker,
) {
    constructor(
        historicalCheckpoint: PatternDiscoveryCheckpoint,
        metrics: ProspectiveMetrics,
        status: ProspectiveStatus,
        futureEntryIds: List<String>,
        supportingEntryIds: List<String>,
    ) : this(
        historicalCheckpoint,
        metrics,
        status,
        futureEntryIds.ownedImmutableList(),
        supportingEntryIds.ownedImmutableList(),
        RobustnessImmutableMarker,
    )

    init {
        requireNonBlankUniqueIds("Future entry", this.futureEntryIds)
        requireNonBlankUniqueIds("Future supporting entry", this.supportingEntryIds)
        require(metrics.futureEntryCount == this.futureEntryIds.size) {
            "Future evidence must match the validation sample size"
        }
        require(metrics.futureObservedCount == this.supportingEntryIds.size) {
            "Future supporting evidence must match the observed count"
        }
        // Hashing the future ids makes each supporting-id lookup a set check instead of a scan of
        // the list.
        val futureIds = this.futureEntryIds.toHashSet()
        require(this.supportingEntryIds.all(futureIds::contains)) {
            "Future supporting evidence must belong to the validation sample"
        }
        require(status == prospectiveStatus(metrics, historicalCheckpoint.historicalLift)) {
            "Prospective status must match the centralized thresholds"
        }
    }
}
