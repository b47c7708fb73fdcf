/*
 * Connects the home screen to the app container. It takes repositories and flows from
 * AppContainer, builds a HomeViewModel through a remembered factory, and renders HomeScreen from
 * the view model's state. One-shot deep-scan effects from the view model are collected in a
 * LaunchedEffect and become a billing launch, a report navigation or an analysis-lab navigation,
 * and each purchase launch result goes back to the view model. The view model refreshes on every
 * resume. Until the state is Content, the greeting and date come from the clock and current zone.
 */
package com.meldelia.app.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.core.analysis.calendarRefreshFlow
import com.meldelia.app.core.analysis.greetingPeriodAt
import com.meldelia.app.core.analysis.nextHomeCalendarBoundary
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.DeepScanRepository
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingLaunchResult
import com.meldelia.app.core.ui.findActivity
import com.meldelia.app.core.ui.formatEntryDate
import com.meldelia.app.di.AppContainer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

@Composable
fun HomeRoute(
    appContainer: AppContainer,
    onAdd: () -> Unit,
    onSettings: () -> Unit,
    onEntrySelected: (String) -> Unit,
    onReport: (String) -> Unit = {},
    onAnalysisLab: () -> Unit = {},
    onDreamPatterns: () -> Unit = {},
    onDreamWorld: () -> Unit = {},
    onJournal: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.entryRepository
    val analyzer = appContainer.analyzer
    val profileRepository = appContainer.profileRepository
    val dataSpotlightRepository = appContainer.dataSpotlightRepository
    val catalog = appContainer.billingRepository.catalog
    // Keyed on the repository instance, so recompositions reuse one flow object instead of calling
    // observeSummary again; the same pattern holds for the other remembered flows below.
    val entitlementSummary = remember(appContainer.entitlementRepository) {
        appContainer.entitlementRepository
            .observeSummary(AnalysisProductCatalog.deepScan.productId)
    }
    val nonterminalReports = remember(appContainer.deepScanRepository) {
        appContainer.deepScanRepository.observeNonterminalReport()
    }
    val latestCompletedReports = remember(appContainer.deepScanRepository) {
        latestCompletedReport(appContainer.deepScanRepository)
    }
    val deepScanCoordinator = appContainer.deepScanCoordinator
    val semanticModelEntryIds = remember(appContainer.commonOccurrenceAnalysisRepository) {
        appContainer.commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds()
    }
    // Rebuilt only when the clock, zone provider or locale provider instance changes;
    // calendarChanges is not a key, so a new instance of it alone leaves the old flow in place.
    val calendarRefreshes = remember(
        appContainer.clock,
        appContainer.currentZoneProvider,
        appContainer.localeProvider,
    ) {
        calendarRefreshFlow(
            clock = appContainer.clock,
            currentZoneProvider = appContainer.currentZoneProvider,
            localeProvider = appContainer.localeProvider,
            nextBoundary = ::nextHomeCalendarBoundary,
            providerChanges = appContainer.calendarChanges,
        )
    }
    // viewModel() invokes the factory only when no HomeViewModel exists yet for the current owner,
    // so a factory rebuilt with new inputs does not replace a view model that already exists.
    val viewModel: HomeViewModel = viewModel(
        factory = remember(
            repository,
            analyzer,
            profileRepository,
            calendarRefreshes,
            semanticModelEntryIds,
            dataSpotlightRepository,
            catalog,
            entitlementSummary,
            nonterminalReports,
            latestCompletedReports,
            deepScanCoordinator,
        ) {
            // clock and currentZoneProvider are passed here but are not keys of the surrounding
            // remember, so a change to them alone does not produce a new factory.
            HomeViewModelFactory(
                repository = repository,
                analyzer = analyzer,
                profileRepository = profileRepository,
                clock = appContainer.clock,
                currentZoneProvider = appContainer.currentZoneProvider,
                calendarRefreshes = calendarRefreshes,
                semanticModelEntryIds = semanticModelEntryIds,
                dataSpotlightRepository = dataSpotlightRepository,
                billingCatalog = catalog,
                entitlementSummary = entitlementSummary,
                nonterminalReports = nonterminalReports,
                latestCompletedReports = latestCompletedReports,
                startDeepScan = deepScanCoordinator::startNew,
                retryDeepScan = deepScanCoordinator::retry,
            )
        },
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The effect below runs for as long as its keys stay the same, so it reads these holders to
    // call the caller's newest callbacks without restarting collection.
    val latestOnReport by rememberUpdatedState(onReport)
    val latestOnAnalysisLab by rememberUpdatedState(onAnalysisLab)

    // Collection restarts only when the view model or the billing launcher instance changes.
    LaunchedEffect(
        viewModel,
        appContainer.billingFlowLauncher,
    ) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is HomeDeepScanEffect.LaunchPurchase -> {
                    // If the context has no activity, the result falls back to UNAVAILABLE, so
                    // onPurchaseLaunchResult runs for every LaunchPurchase effect either way.
                    val activity = context.findActivity()
                    val result = activity?.let {
                        appContainer.billingFlowLauncher.launch(it, effect.productId)
                    } ?: BillingLaunchResult.UNAVAILABLE
                    viewModel.onPurchaseLaunchResult(result)
                }
                is HomeDeepScanEffect.OpenReport -> latestOnReport(effect.reportId)
                // OpenAnalysisLab is matched by equality rather than `is`, since it carries no
                // data.
                HomeDeepScanEffect.OpenAnalysisLab -> latestOnAnalysisLab()
            }
        }
    }

    // Read on every recomposition, but it only feeds the fallbacks below.
    val currentZone = appContainer.currentZoneProvider()
    // refresh runs on every ON_RESUME, including the first resume after the screen appears.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME, onEvent = viewModel::refresh)
    // Only Content carries a greetingPeriod; for any other state, the period is computed from the
    // clock's current instant in the current zone.
    val period = (uiState as? HomeUiState.Content)?.greetingPeriod
        ?: greetingPeriodAt(
            instant = appContainer.clock.instant(),
            zoneId = currentZone,
        )
    val greeting = greetingForPeriod(period)
    // Same fallback for the date: an instant at 23:30 UTC, read in a UTC+2 zone, gives the
    // following calendar day.
    val currentDate = (uiState as? HomeUiState.Content)?.currentDate
        ?: appContainer.clock.instant()
            .atZone(currentZone)
            .toLocalDate()
    val date = formatEntryDate(context, currentDate)
    HomeScreen(
        state = uiState,
        greeting = greeting,
        onAdd = onAdd,
        onSettings = onSettings,
        onEntrySelected = onEntrySelected,
        onRetry = viewModel::retry,
        onDataSpotlightRefresh = viewModel::refreshDataSpotlight,
        onDeepScanAction = viewModel::onDeepScanAction,
        onMoreAnalyses = viewModel::onMoreAnalyses,
        onDeepScanDialogConfirm = viewModel::confirmDeepScanDialog,
        onDeepScanDialogDismiss = viewModel::dismissDeepScanDialog,
        onDeepScanMessageDismiss = viewModel::clearDeepScanMessage,
        onDreamPatterns = onDreamPatterns,
        onDreamWorld = onDreamWorld,
        onJournal = onJournal,
        modifier = modifier,
        dateLabel = date,
    )
}

// Follows the newest completed report; emits null while no report is complete.
private fun latestCompletedReport(
    repository: DeepScanRepository,
): Flow<AnalysisReport?> = repository.observeReports()
    .map { reports ->
        reports.firstOrNull { report ->
            report.status == ReportStatus.COMPLETE
        }?.id
    }
    .distinctUntilChanged()
    .transformLatest { reportId ->
        if (reportId == null) {
            // No report in the list is complete, so null is emitted directly.
            emit(null)
        } else {
            // transformLatest cancels this inner observation whenever a new id arrives upstream,
            // and distinctUntilChanged keeps a repeated id from restarting it on every list
            // emission.
            emitAll(
                repository.observeReport(reportId).map { report ->
                    report?.takeIf {
                        // If the observed report leaves COMPLETE or disappears (null), null is
                        // emitted until the upstream list yields a different complete id.
                        it.status == ReportStatus.COMPLETE
                    }
                },
            )
        }
    }
