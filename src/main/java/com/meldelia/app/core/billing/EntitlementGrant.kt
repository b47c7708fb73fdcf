/*
 * Pairs a report type with a quantity, and a quantity of zero or less throws on construction.
 */
package com.meldelia.app.core.billing

data class EntitlementGrant(val reportType: AnalysisReportType, val quantity: Int) {
    init {
        require(quantity > 0)
    }
}
