/*
 * Lists the actions the deep scan flow can request: open the analysis lab, open a report by id, or
 * launch a purchase by product id.
 */
package com.meldelia.app.feature.home

sealed interface HomeDeepScanEffect {
    data object OpenAnalysisLab : HomeDeepScanEffect
    data class OpenReport(val reportId: String) : HomeDeepScanEffect
    data class LaunchPurchase(val productId: String) : HomeDeepScanEffect
}
