/*
 * Builds a HomeViewModel for the lifecycle ViewModelProvider and hands it every dependency this
 * factory was given. Data sources arrive as Flows and suspend lambdas rather than fixed values, so
 * the ViewModel collects the streams and runs the actions itself. The factory stores them
 * unchanged and keeps no state of its own. Each create call returns a new HomeViewModel that
 * shares the same dependency instances.
 */
package com.meldelia.app.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.core.analysis.SynchronicityAnalyzer
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRepository
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.core.profile.ProfileRepository
import com.meldelia.app.data.deepscan.StartDeepScanResult
import com.meldelia.app.data.repository.EntryRepository
import java.time.Clock
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow

/**
 * currentZoneProvider is a function rather than a ZoneId, so the zone is looked up each time it is
 * called rather than fixed when the factory is built.
 */
internal class HomeViewModelFactory(
    private val repository: EntryRepository,
    private val analyzer: SynchronicityAnalyzer,
    private val profileRepository: ProfileRepository,
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId,
    private val calendarRefreshes: Flow<Unit>,
    private val semanticModelEntryIds: Flow<Set<String>>,
    private val dataSpotlightRepository: DataSpotlightRepository,
    private val billingCatalog: Flow<BillingCatalog>,
    private val entitlementSummary: Flow<EntitlementSummary>,
    private val nonterminalReports: Flow<AnalysisReportSummary?>,
    private val latestCompletedReports: Flow<AnalysisReport?>,
    private val startDeepScan: suspend () -> StartDeepScanResult,
    private val retryDeepScan: suspend (String) -> Unit,
) : ViewModelProvider.Factory {
    /**
     * Casting HomeViewModel to T is unchecked, and the require below is what makes it hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts HomeViewModel or a supertype such as ViewModel. Any other class fails with
        // IllegalArgumentException before anything is built.
        require(modelClass.isAssignableFrom(HomeViewModel::class.java))
        // Named arguments pass each field through one to one, so a new dependency must be added
        // both to this constructor and here.
        return HomeViewModel(
            repository = repository,
            analyzer = analyzer,
            profileRepository = profileRepository,
            clock = clock,
            currentZoneProvider = currentZoneProvider,
            calendarRefreshes = calendarRefreshes,
            semanticModelEntryIds = semanticModelEntryIds,
            dataSpotlightRepository = dataSpotlightRepository,
            billingCatalog = billingCatalog,
            entitlementSummary = entitlementSummary,
            nonterminalReports = nonterminalReports,
            latestCompletedReports = latestCompletedReports,
            startDeepScan = startDeepScan,
            retryDeepScan = retryDeepScan,
        ) as T
    }
}
