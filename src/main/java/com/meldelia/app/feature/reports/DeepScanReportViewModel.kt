package com.meldelia.app.feature.reports

import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.model.ownedImmutableList

internal fun AnalysisReport.toPresentation(
    entryAvailability: SupportingEntryAvailability
): DeepScanReportPresentation {
    // Builds one state per supporting id, in content's order. A report without content yields an
    // empty list.
    val supportingEntries = content?.allSupportingEntryIds.orEmpty()
        .map { entryId ->
            when (entryAvailability) {
                is SupportingEntryAvailability.Known ->
                    if (entryId in entryAvailability.entryIds) {
                        SupportingEntryState.Available(entryId)
                    } else {
                        SupportingEntryState.Unavailable(entryId)
                    }

                // When availability is not known, every id is marked Unknown rather than treated
                // as unavailable.
                SupportingEntryAvailability.Unknown -> SupportingEntryState.Unknown(entryId)
            }
        }
        .ownedImmutableList()

    return DeepScanReportPresentation(
        id = id,
        status = status,
        createdAt = createdAt,
        analysisStart = analysisStart,
        analysisEnd = analysisEnd,
        inputEntryCount = inputEntryCount,
        attemptCount = attemptCount,
        modelStatus = reportModelStatus(),
        failure = failure,
        content = content,
        supportingEntries = supportingEntries,
        isSupportingEntryAvailabilityUnknown =
            entryAvailability == SupportingEntryAvailability.Unknown
    )
}

/**
 * A completed report with no geminiModel counts as local-only. Queued, running and retryable
 * reports stay pending. The when has no else branch, so a new ReportStatus will not compile until
 * it is mapped here.
 */
private fun AnalysisReport.reportModelStatus(): ReportModelStatus =
    when (status) {
        ReportStatus.COMPLETE -> if (geminiModel == null) {
            ReportModelStatus.LOCAL_ONLY
        } else {
            ReportModelStatus.GEMINI_ASSISTED
        }
        ReportStatus.CANCELLED -> ReportModelStatus.NOT_APPLICABLE
        ReportStatus.QUEUED,
        ReportStatus.RUNNING,
        ReportStatus.FAILED_RETRYABLE -> ReportModelStatus.PENDING
    }
