/*
 * Defines the fixed set of analysis products, each linking a store product id to a report type and
 * to how many reports one purchase grants. When the object is created it checks that no two
 * entries share an id. supported keeps only enabled entries, while requireDefinition searches
 * every entry.
 */
package com.meldelia.app.core.billing

object AnalysisProductCatalog {
    /**
     * Declared ahead of all, which reuses this same instance as its first entry.
     */
    val deepScan = AnalysisProductDefinition(
        productId = "meldelia.deep_scan",
        reportType = AnalysisReportType.DEEP_SCAN,
        grant = EntitlementGrant(AnalysisReportType.DEEP_SCAN, 1),
        displayKey = "deep_scan",
        enabled = true,
    )

    /**
     * The grant count is what one purchase adds: the pack_5 entry grants 5 DEEP_SCAN reports, and
     * every other entry grants 1.
     */
    val all: List<AnalysisProductDefinition> = listOf(
        deepScan,
        AnalysisProductDefinition(
            productId = "meldelia.deep_scan_pack_5",
            reportType = AnalysisReportType.DEEP_SCAN,
            grant = EntitlementGrant(AnalysisReportType.DEEP_SCAN, 5),
            displayKey = "deep_scan_pack_5",
            enabled = false,
        ),
        AnalysisProductDefinition(
            productId = "meldelia.theme_investigation",
            reportType = AnalysisReportType.THEME_INVESTIGATION,
            grant = EntitlementGrant(AnalysisReportType.THEME_INVESTIGATION, 1),
            displayKey = "theme_investigation",
            enabled = false,
        ),
        AnalysisProductDefinition(
            productId = "meldelia.connection_investigation",
            reportType = AnalysisReportType.CONNECTION_INVESTIGATION,
            grant = EntitlementGrant(AnalysisReportType.CONNECTION_INVESTIGATION, 1),
            displayKey = "connection_investigation",
            enabled = false,
        ),
        AnalysisProductDefinition(
            productId = "meldelia.analysis_90_day",
            reportType = AnalysisReportType.ANALYSIS_90_DAY,
            grant = EntitlementGrant(AnalysisReportType.ANALYSIS_90_DAY, 1),
            displayKey = "analysis_90_day",
            enabled = false,
        ),
        AnalysisProductDefinition(
            productId = "meldelia.annual_pattern_report",
            reportType = AnalysisReportType.ANNUAL_PATTERN_REPORT,
            grant = EntitlementGrant(AnalysisReportType.ANNUAL_PATTERN_REPORT, 1),
            displayKey = "annual_pattern_report",
            enabled = false,
        ),
    )

    /**
     * Runs after all is built and before supported. A duplicate id makes require throw
     * IllegalArgumentException, so the object fails to initialize.
     */
    init {
        // Product ids must be unique across the catalog.
        require(all.map { it.productId }.distinct().size == all.size)
    }

    /**
     * Computed once at initialization. With the current flags it holds only deepScan, one of the
     * six entries, so changing an enabled flag changes what is offered but not what
     * requireDefinition finds.
     */
    val supported: List<AnalysisProductDefinition> = all.filter { it.enabled }

    /**
     * Searches all rather than supported, so disabled products still resolve. Since ids are
     * unique, a null from singleOrNull can only mean the id is unknown.
     */
    fun requireDefinition(productId: String): AnalysisProductDefinition =
        all.singleOrNull { it.productId == productId }
            ?: throw IllegalArgumentException("Unknown analysis product")
}
