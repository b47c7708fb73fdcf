/*
 * Builds DeepScanReportViewModel by passing its stored report id, flows and suspend actions
 * unchanged to the constructor, so each created instance shares the same sources.
 */
package com.meldelia.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.model.SynchronicityEntry
import kotlinx.coroutines.flow.Flow

internal class DeepScanReportViewModelFactory(
    private val reportId: String,
    private val report: Flow<AnalysisReport?>,
    private val entryIds: Flow<Set<String>>,
    private val getEntry: suspend (String) -> SynchronicityEntry?,
    private val retryReport: suspend (String) -> Unit,
    private val cancelReport: suspend (String) -> Unit
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Fails with IllegalArgumentException for any requested class that a
        // DeepScanReportViewModel cannot be assigned to, which makes the unchecked cast below
        // hold.
        require(modelClass.isAssignableFrom(DeepScanReportViewModel::class.java))
        return DeepScanReportViewModel(
            reportId,
            report,
            entryIds,
            getEntry,
            retryReport,
            cancelReport
        ) as T
    }
}
