/*
 * Bundles the values the deep-scan resolver reads into one immutable snapshot, checked once when
 * it is built.
 */
package com.meldelia.app.feature.analysis

import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.EntitlementSummary

data class DeepScanAvailabilityInputs(
    val entryCount: Int,
    val billingCatalog: BillingCatalog,
    val entitlementSummary: EntitlementSummary,
    val nonterminalReport: AnalysisReportSummary?,
    val latestCompletedReport: AnalysisReport?,
) {
    init {
        // Zero is allowed, but a negative count throws IllegalArgumentException before any
        // resolution.
        require(entryCount >= 0) { "Entry count must not be negative" }
    }
}
