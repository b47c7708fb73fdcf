/*
 * Builds the home screen state as one StateFlow by combining recent entries, a full-entry
 * analysis, the profile name, semantically analysed entry ids, the data spotlight and deep scan
 * billing data. retry() rebuilds the whole pipeline, while refresh() and calendar refreshes only
 * re-run the analysis step. A separate presentation state holds the deep scan dialog and message,
 * and one-shot navigation or purchase requests go out through a buffered channel. Deep scan
 * actions run in a fixed order: onDeepScanAction opens a dialog, then confirmDeepScanDialog acts
 * on whichever dialog is open. Data spotlight generation runs one job at a time, with at most one
 * queued follow-up.
 */
package com.meldelia.app.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.SynchronicityAnalyzer
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.analysis.greetingPeriodAt
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRepository
import com.meldelia.app.core.analysis.spotlight.DataSpotlightStatus
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.BillingConnectionState
import com.meldelia.app.core.billing.BillingLaunchResult
import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.core.model.ownedImmutableList
import com.meldelia.app.core.profile.ProfileRepository
import com.meldelia.app.data.deepscan.StartDeepScanResult
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException
import com.meldelia.app.feature.analysis.DeepScanActionState
import com.meldelia.app.feature.analysis.DeepScanAvailabilityInputs
import com.meldelia.app.feature.analysis.DeepScanDialog
import com.meldelia.app.feature.analysis.resolveHomeDeepScanAction
import java.time.Clock
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * With only the required arguments, the optional features fall back as follows: there is no
 * display name, the spotlight is empty but reported as available, billing is unavailable, and
 * starting a scan reports NoEntitlement.
 */
class HomeViewModel(
    private val repository: EntryRepository,
    private val analyzer: SynchronicityAnalyzer,
    private val profileRepository: ProfileRepository? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val currentZoneProvider: () -> ZoneId = { ZoneId.systemDefault() },
    private val calendarRefreshes: Flow<Unit> = emptyFlow(),
    private val semanticModelEntryIds: Flow<Set<String>> = flowOf(emptySet()),
    private val dataSpotlightRepository: DataSpotlightRepository? = null,
    private val billingCatalog: Flow<BillingCatalog> = flowOf(
        BillingCatalog(
            connectionState = BillingConnectionState.UNAVAILABLE,
            products = emptyList(),
            unavailableProductIds = setOf(AnalysisProductCatalog.deepScan.productId),
        ),
    ),
    private val entitlementSummary: Flow<EntitlementSummary> = flowOf(EntitlementSummary(0, 0, 0, 0)),
    private val nonterminalReports: Flow<AnalysisReportSummary?> = flowOf(null),
    private val latestCompletedReports: Flow<AnalysisReport?> = flowOf(null),
    private val startDeepScan: suspend () -> StartDeepScanResult = { StartDeepScanResult.NoEntitlement },
    private val retryDeepScan: suspend (String) -> Unit = {},
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
) : ViewModel() {
    // Each increment makes flatMapLatest cancel and rebuild the entire pipeline, which emits
    // Loading again; this is how the screen leaves Error.
    private val retryGeneration = MutableStateFlow(0L)
    // Each increment re-runs the analysis without going back to Loading, because onStart belongs
    // to the outer flow of each retry generation.
    private val refreshGeneration = MutableStateFlow(0L)
    private var dataSpotlightJob: Job? = null
    // Records an ensure request that arrived while a generation job was running, so the finally
    // block can replay it once the job ends.
    private var dataSpotlightEnsurePending: Boolean = false
    // This is combined last, so opening a dialog or setting a message re-emits the current content
    // without analysing the entries again.
    private val deepScanPresentation = MutableStateFlow(DeepScanPresentation())
    // The buffer lets the non-suspending trySend calls succeed while no collector is active;
    // receiveAsFlow hands each effect to only one collector.
    private val effectChannel = Channel<HomeDeepScanEffect>(Channel.BUFFERED)

    val effects: Flow<HomeDeepScanEffect> = effectChannel.receiveAsFlow()

    // WhileSubscribed stops the upstream once the last subscriber has been gone for
    // stopTimeoutMillis, while stateIn keeps the last value cached.
    internal val uiState: StateFlow<HomeUiState> = retryGeneration
        .flatMapLatest {
            val analyzedHome = combine(
                repository.observeRecent(RECENT_LIMIT),
                repository.observeAllForAnalysis(),
                profileRepository?.displayName ?: flowOf(null),
                semanticModelEntryIds,
            ) { recent, analysisEntries, displayName, semanticEntryIds ->
                HomeInputs(recent, analysisEntries, displayName, semanticEntryIds)
            }.combine(refreshSignals()) { inputs, _ -> inputs }
                .mapLatest { inputs ->
                    val (recent, analysisEntries, displayName, semanticEntryIds) = inputs
                    // Because this runs inside mapLatest, newer inputs or refresh signals cancel
                    // an analysis that is still running.
                    val snapshot = analyzer.analyze(analysisEntries)
                    // Takes the first tag in the snapshot's order whose key is not "dream"; for
                    // tags dream(10) then travel(4), the top tag is travel with a count of 4.
                    val topTagInfo = snapshot.tags.firstOrNull { it.normalizedKey != "dream" }
                    val topTag = topTagInfo?.let {
                        HomeTopTag(it.normalizedKey, it.displayName, it.count)
                    }
                    // The clock and zone are read on every recompute, so the greeting and date
                    // follow a zone change on the next refresh. A display name that is blank after
                    // trimming becomes null.
                    HomeUiState.Content(
                        summary = HomeSummary(snapshot.totalCount, snapshot.thisMonthCount, topTag),
                        recentEntries = recent.take(RECENT_LIMIT).ownedImmutableList(),
                        greetingPeriod = greetingPeriodAt(clock.instant(), currentZoneProvider()),
                        displayName = displayName
                            ?.trim()
                            ?.takeIf { it.isNotEmpty() },
                        geminiAnalyzedEntryIds = semanticEntryIds.toSet(),
                        currentDate = clock.instant().atZone(currentZoneProvider()).toLocalDate(),
                    )
                }
            // A spotlight emission only copies the record and availability into the latest
            // analysed content; the analysis does not run again.
            val homeCore = combine(analyzedHome, observeDataSpotlight()) { content, dataSpotlight ->
                content.copy(
                    dataSpotlight = dataSpotlight.record,
                    dataSpotlightServiceAvailable = dataSpotlight.serviceAvailable,
                )
            }
            // Any failure in the billing, entitlement or report flows becomes
            // DeepScanCommerce.Unavailable, so home content still shows without deep scan data.
            val commerce = combine(
                billingCatalog,
                entitlementSummary,
                nonterminalReports,
                latestCompletedReports,
            ) { catalog, entitlement, nonterminal, latestCompleted ->
                DeepScanCommerce(catalog, entitlement, nonterminal, latestCompleted)
            }.catch { error ->
                if (error is CancellationException) throw error
                // After this emission the commerce flow completes, and combine keeps using
                // Unavailable until the next retry.
                emit(DeepScanCommerce.Unavailable)
            }
            combine(homeCore, commerce, deepScanPresentation) { content, commerceState, presentation ->
                content.copy(
                    deepScanAction = (
                        resolveHomeDeepScanAction(
                            DeepScanAvailabilityInputs(
                                entryCount = content.summary.totalEntries,
                                billingCatalog = commerceState.catalog,
                                entitlementSummary = commerceState.entitlement,
                                nonterminalReport = commerceState.nonterminal,
                                latestCompletedReport = commerceState.latestCompleted,
                            ),
                        )
                        ),
                    deepScanDialog = presentation.dialog,
                    deepScanMessage = presentation.message,
                ) as HomeUiState
            }.onStart { emit(HomeUiState.Loading) }
                .catch { error ->
                    if (error is StorageException) {
                        // Only StorageException is turned into the Error state; any other
                        // exception propagates out of the stateIn collection in viewModelScope.
                        emit(HomeUiState.Error)
                    } else {
                        throw error
                    }
                }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(stopTimeoutMillis),
            HomeUiState.Loading,
        )

    fun retry() = retryGeneration.update { it + 1 }

    fun refresh() = refreshGeneration.update { it + 1 }

    // Uses force = false. If a generation job is already running, this request is dropped rather
    // than queued.
    fun ensureDataSpotlight() {
        requestDataSpotlight(force = false)
    }

    // Asks the repository to generate with force = true, but is ignored while a job is running.
    fun refreshDataSpotlight() {
        requestDataSpotlight(force = true)
    }

    fun onDeepScanAction() {
        // Only acts when the state is Content. Running and Complete open the report, Buy shows the
        // priced purchase dialog, Available shows a fresh start dialog, Retryable shows a start
        // dialog for its report, and every other state does nothing.
        when (val action = (uiState.value as? HomeUiState.Content)?.deepScanAction) {
            is DeepScanActionState.Running -> effectChannel.trySend(HomeDeepScanEffect.OpenReport(action.reportId))
            is DeepScanActionState.Complete -> effectChannel.trySend(HomeDeepScanEffect.OpenReport(action.reportId))
            is DeepScanActionState.Buy -> updateDeepScanPresentation(
                dialog = DeepScanDialog.Purchase(action.formattedPrice),
                message = null,
            )
            is DeepScanActionState.Available -> updateDeepScanPresentation(
                dialog = DeepScanDialog.Start(reportId = null),
                message = null,
            )
            is DeepScanActionState.Retryable -> updateDeepScanPresentation(
                dialog = DeepScanDialog.Start(reportId = action.reportId),
                message = null,
            )
            is DeepScanActionState.Unavailable,
            is DeepScanActionState.NeedsEntries,
            DeepScanActionState.Pending,
            DeepScanActionState.Finalizing,
            null,
            -> Unit
        }
    }

    fun confirmDeepScanDialog() {
        when (val dialog = deepScanPresentation.value.dialog) {
            is DeepScanDialog.Purchase -> {
                // The dialog is cleared before the effect is sent, so a second confirm finds no
                // dialog and does nothing.
                updateDeepScanPresentation(dialog = null, message = null)
                effectChannel.trySend(HomeDeepScanEffect.LaunchPurchase(AnalysisProductCatalog.deepScan.productId))
            }
            is DeepScanDialog.Start -> {
                updateDeepScanPresentation(dialog = null, message = null)
                val reportId = dialog.reportId
                // A Start dialog with no report id begins a new scan; otherwise it retries the
                // report it carries.
                if (reportId == null) startNewDeepScan() else retryExistingDeepScan(reportId)
            }
            null -> Unit
        }
    }

    fun dismissDeepScanDialog() {
        // Only the dialog is cleared; any pending message stays visible.
        deepScanPresentation.update { it.copy(dialog = null) }
    }

    fun onPurchaseLaunchResult(result: BillingLaunchResult) {
        val message = when (result) {
            BillingLaunchResult.ACCEPTED -> null
            BillingLaunchResult.USER_CANCELLED -> HomeDeepScanMessage.PURCHASE_CANCELLED
            BillingLaunchResult.ALREADY_OWNED -> HomeDeepScanMessage.RECONCILING_ALREADY_OWNED
            BillingLaunchResult.UNAVAILABLE -> HomeDeepScanMessage.PURCHASE_UNAVAILABLE
            BillingLaunchResult.FAILED -> HomeDeepScanMessage.PURCHASE_FAILED
        }
        // ACCEPTED maps to null, which clears any earlier message.
        deepScanPresentation.update { it.copy(message = message) }
    }

    fun clearDeepScanMessage() {
        deepScanPresentation.update { it.copy(message = null) }
    }

    fun onMoreAnalyses() {
        effectChannel.trySend(HomeDeepScanEffect.OpenAnalysisLab)
    }

    private fun startNewDeepScan() {
        viewModelScope.launch {
            // Every outcome writes its message, including null, so a successful start also clears
            // any stale message.
            val message = try {
                when (val result = startDeepScan()) {
                    is StartDeepScanResult.Started -> null
                    is StartDeepScanResult.ExistingReport -> {
                        // This uses the suspending send, so the coroutine waits for buffer space
                        // instead of dropping the effect.
                        effectChannel.send(HomeDeepScanEffect.OpenReport(result.reportId))
                        null
                    }
                    is StartDeepScanResult.NeedsEntries -> HomeDeepScanMessage.NEEDS_ENTRIES
                    StartDeepScanResult.NoEntitlement -> HomeDeepScanMessage.NO_ENTITLEMENT
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; it is not reported as
                // START_FAILED.
                throw error
            } catch (error: Exception) {
                HomeDeepScanMessage.START_FAILED
            }
            deepScanPresentation.update { it.copy(message = message) }
        }
    }

    private fun retryExistingDeepScan(reportId: String) {
        viewModelScope.launch {
            // A retry that returns without throwing counts as success and clears the message; any
            // other exception becomes RETRY_FAILED.
            val message = try {
                retryDeepScan(reportId)
                null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                HomeDeepScanMessage.RETRY_FAILED
            }
            deepScanPresentation.update { it.copy(message = message) }
        }
    }

    private fun updateDeepScanPresentation(
        dialog: DeepScanDialog?,
        message: HomeDeepScanMessage?,
    ) {
        // Replaces both fields together, unlike the partial copy updates used by dismiss and
        // message changes.
        deepScanPresentation.value = DeepScanPresentation(dialog = dialog, message = message)
    }

    private fun requestDataSpotlight(
        force: Boolean,
        queueEnsureIfBusy: Boolean = false,
    ) {
        val spotlightRepository = dataSpotlightRepository ?: return
        if (dataSpotlightJob?.isActive == true) {
            // Only the observer path queues a request; explicit ensure or refresh calls made while
            // busy are lost.
            if (queueEnsureIfBusy) dataSpotlightEnsurePending = true
            return
        }
        dataSpotlightJob = viewModelScope.launch {
            try {
                spotlightRepository.generate(force = force)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Generation failures are ignored.
            } finally {
                // The job is still active while finally runs, so the reference must be cleared
                // first; otherwise the replayed request would see a busy job and return.
                dataSpotlightJob = null
                if (dataSpotlightEnsurePending) {
                    dataSpotlightEnsurePending = false
                    // The replay always uses force = false, even when the job that finished was a
                    // forced refresh.
                    requestDataSpotlight(force = false)
                }
            }
        }
    }

    // Each refresh bump restarts the merge, which emits Unit immediately and then forwards
    // calendar refreshes until the next bump.
    private fun refreshSignals(): Flow<Unit> =
        refreshGeneration.flatMapLatest {
            merge(flowOf(Unit), calendarRefreshes)
        }

    // Without a repository, the spotlight is reported as absent but available. A failing observe()
    // becomes a null record rather than failing the home state.
    private fun observeDataSpotlight(): Flow<DataSpotlightObservation> {
        val repository = dataSpotlightRepository
            ?: return flowOf(DataSpotlightObservation(record = null, serviceAvailable = true))
        return combine(
            repository.observe().catch { error ->
                if (error is CancellationException) throw error
                emit(null)
            },
            repository.serviceState,
        ) { record, state ->
            DataSpotlightObservation(
                record = record,
                serviceAvailable = state is SemanticServiceState.Ready,
            )
        }.onEach { observation ->
            if (!observation.serviceAvailable) return@onEach
            // Side effects run only while the semantic service is Ready. A missing record starts
            // generation and is queued if a job is busy; a PENDING record only asks for an
            // unforced ensure.
            when (observation.record?.status) {
                null -> requestDataSpotlight(force = false, queueEnsureIfBusy = true)
                DataSpotlightStatus.PENDING -> ensureDataSpotlight()
                else -> Unit
            }
        }
    }

    private companion object {
        /**
         * This is the default stop timeout for the uiState subscription, in milliseconds.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L

        /**
         * Bounds both the repository query and the take() applied to recent entries.
         */
        const val RECENT_LIMIT = 5
    }
}
