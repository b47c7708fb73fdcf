/*
 * Lists the report kinds a product can grant. Each storageKey equals the catalog's displayKey for
 * that report's single-report product.
 */
package com.meldelia.app.core.billing

enum class AnalysisReportType(val storageKey: String) {
    DEEP_SCAN("deep_scan"),
    THEME_INVESTIGATION("theme_investigation"),
    CONNECTION_INVESTIGATION("connection_investigation"),
    ANALYSIS_90_DAY("analysis_90_day"),
    ANNUAL_PATTERN_REPORT("annual_pattern_report"),
}
