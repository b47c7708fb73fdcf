/*
 * Events for the analysis history screen; the only one opens a report by its id.
 */
package com.meldelia.app.feature.reports

sealed interface AnalysisHistoryEffect {
    data class OpenReport(val reportId: String) : AnalysisHistoryEffect
}
