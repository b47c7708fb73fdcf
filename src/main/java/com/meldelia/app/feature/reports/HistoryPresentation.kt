/*
 * Holds an optional pending cancel confirmation and an optional history message.
 */
package com.meldelia.app.feature.reports

internal data class HistoryPresentation(
    val cancelConfirmation: CancelReportConfirmation? = null,
    val message: AnalysisHistoryMessage? = null,
)
