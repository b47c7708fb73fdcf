/*
 * Carries a checkpoint's prospective metrics and status without entry ids; construction fails
 * unless the status equals prospectiveStatus of the metrics and historical lift.
 */
package com.meldelia.app.core.analysis.patterns

data class ProspectiveValidationSummary(
    val historicalCheckpoint: PatternDiscoveryCheckpoint,
    val metrics: ProspectiveMetrics,
    val status: ProspectiveStatus,
) {
    init {
        require(status == prospectiveStatus(metrics, historicalCheckpoint.historicalLift)) {
            "Prospective status must match the centralized thresholds"
        }
    }
}
