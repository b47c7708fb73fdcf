/*
 * Immutable record of one analysis report in history, with nullable completion time and summary.
 */
package com.meldelia.app.feature.reports

import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.billing.AnalysisReportType
import java.time.Instant

/**
 * Data-class equality covers all seven fields, so rows match only when every value matches.
 */
data class AnalysisHistoryReportRow(
    val id: String,
    val reportType: AnalysisReportType,
    val status: ReportStatus,
    val createdAt: Instant,
    val completedAt: Instant?,
    val summary: String?,
    val attemptCount: Int,
)
