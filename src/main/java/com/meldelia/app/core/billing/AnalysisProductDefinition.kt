/*
 * Describes one store product. Construction throws unless the id starts with a lowercase letter or
 * digit, the display key is non-blank, and the grant targets the same report type.
 */
package com.meldelia.app.core.billing

data class AnalysisProductDefinition(
    val productId: String,
    val reportType: AnalysisReportType,
    val grant: EntitlementGrant,
    val displayKey: String,
    val enabled: Boolean,
) {
    init {
        require(PRODUCT_ID.matches(productId))
        require(displayKey.isNotBlank())
        require(grant.reportType == reportType)
    }

    private companion object {
        val PRODUCT_ID = Regex("[a-z0-9][a-z0-9._]*")
    }
}
