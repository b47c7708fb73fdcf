package com.meldelia.app.feature.reports

import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary

/**
 * Field-by-field copy; a new summary field never reaches the row unless added here.
 */
internal fun AnalysisReportSummary.toHistoryRow(): AnalysisHistoryReportRow = AnalysisHistoryReportRow(
    id = id,
    reportType = reportType,
    status = status,
    createdAt = createdAt,
    completedAt = completedAt,
    summary = summary,
    attemptCount = attemptCount,
)
