/*
 * Screen states for the analysis history list: loading, failure, or rows with an optional cancel
 * dialog and message.
 */
package com.meldelia.app.feature.reports

sealed interface AnalysisHistoryUiState {
    data object Loading : AnalysisHistoryUiState
    data class Content(
        val reports: List<AnalysisHistoryReportRow>,
        val cancelConfirmation: CancelReportConfirmation? = null,
        val message: AnalysisHistoryMessage? = null,
    ) : AnalysisHistoryUiState
    data object Error : AnalysisHistoryUiState
}
