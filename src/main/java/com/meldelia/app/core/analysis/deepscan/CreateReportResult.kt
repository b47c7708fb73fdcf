/*
 * Result of creating a report: either a queued report or no entitlement.
 */
package com.meldelia.app.core.analysis.deepscan

sealed interface CreateReportResult {
    data class Created(val report: AnalysisReport) : CreateReportResult {
        init {
            // Throws IllegalArgumentException for any report whose status is not QUEUED.
            require(report.status == ReportStatus.QUEUED)
        }
    }

    data object NoEntitlement : CreateReportResult
}
