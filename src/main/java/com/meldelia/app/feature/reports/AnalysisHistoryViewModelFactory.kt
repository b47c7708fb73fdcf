/*
 * Builds AnalysisHistoryViewModel from a report stream plus retry and cancel actions, always with
 * the default stop timeout.
 */
package com.meldelia.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import kotlinx.coroutines.flow.Flow

internal class AnalysisHistoryViewModelFactory(
    private val reports: Flow<List<AnalysisReportSummary>>,
    private val retryReport: suspend (String) -> Unit,
    private val cancelReport: suspend (String) -> Unit,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for any class the history ViewModel cannot be assigned
        // to, which is what makes the unchecked cast below hold.
        require(modelClass.isAssignableFrom(AnalysisHistoryViewModel::class.java))
        return AnalysisHistoryViewModel(reports, retryReport, cancelReport) as T
    }
}
