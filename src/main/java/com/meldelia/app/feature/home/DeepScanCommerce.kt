/*
 * Bundles the billing catalog, entitlement counts, any non-terminal report summary and the latest
 * completed report that together drive the deep scan offer.
 */
package com.meldelia.app.feature.home

import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.BillingConnectionState
import com.meldelia.app.core.billing.EntitlementSummary

internal data class DeepScanCommerce(
    val catalog: BillingCatalog,
    val entitlement: EntitlementSummary,
    val nonterminal: AnalysisReportSummary?,
    val latestCompleted: AnalysisReport?,
) {
    companion object {
        /**
         * Fallback for when billing cannot be used: an UNAVAILABLE connection, no products, a set
         * holding only the deep scan product id, all-zero entitlement counts and no reports.
         */
        val Unavailable = DeepScanCommerce(
            catalog = BillingCatalog(
                BillingConnectionState.UNAVAILABLE,
                emptyList(),
                setOf(AnalysisProductCatalog.deepScan.productId),
            ),
            entitlement = EntitlementSummary(0, 0, 0, 0),
            nonterminal = null,
            latestCompleted = null,
        )
    }
}
