/*
 * Builds AnalysisLabViewModel for a ViewModelProvider, handing over the flows and suspend
 * functions this factory was constructed with. The flows supply the entry count, billing catalog,
 * entitlement summary and an optional nonterminal report summary, while the suspend functions
 * start a Deep Scan or retry one given a String.
 */
package com.meldelia.app.feature.analysislab

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.data.deepscan.StartDeepScanResult

import kotlinx.coroutines.flow.Flow

internal class AnalysisLabViewModelFactory(
    private val entryCount: Flow<Int>,
    private val billingCatalog: Flow<BillingCatalog>,
    private val entitlementSummary: Flow<EntitlementSummary>,
    private val nonterminalReports: Flow<AnalysisReportSummary?>,
    private val startDeepScan: suspend () -> StartDeepScanResult,
    private val retryDeepScan: suspend (String) -> Unit,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Asking for a class that AnalysisLabViewModel cannot be assigned to throws
        // IllegalArgumentException here, so the unchecked cast below only runs for compatible
        // types.
        require(modelClass.isAssignableFrom(AnalysisLabViewModel::class.java))
        return AnalysisLabViewModel(
            entryCount = entryCount,
            billingCatalog = billingCatalog,
            entitlementSummary = entitlementSummary,
            nonterminalReports = nonterminalReports,
            startDeepScan = startDeepScan,
            retryDeepScan = retryDeepScan,
        ) as T
    }
}
