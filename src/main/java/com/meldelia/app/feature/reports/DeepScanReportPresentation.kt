/*
 * Immutable snapshot of one deep-scan report for display, built from an AnalysisReport together
 * with the resolved availability of each supporting entry it cites.
 */
package com.meldelia.app.feature.reports

import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.DeepScanReportContent
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import java.time.Instant

/**
 * isSupportingEntryAvailabilityUnknown is true when the entry-id set could not be read, in which
 * case every supporting entry is Unknown.
 */
internal data class DeepScanReportPresentation(
    val id: String,
    val status: ReportStatus,
    val createdAt: Instant,
    val analysisStart: Instant,
    val analysisEnd: Instant,
    val inputEntryCount: Int,
    val attemptCount: Int,
    val modelStatus: ReportModelStatus,
    val failure: DeepScanFailure?,
    val content: DeepScanReportContent?,
    val supportingEntries: List<SupportingEntryState>,
    val isSupportingEntryAvailabilityUnknown: Boolean = false
)
