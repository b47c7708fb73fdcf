/*
 * Records which paid components started, so shutdown closes only those.
 */
package com.meldelia.app

internal data class PaidAnalysisStartState(
    val purchaseProcessorStarted: Boolean = false,
    val deepScanCoordinatorStarted: Boolean = false,
)
