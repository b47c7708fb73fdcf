/*
 * Exercises the Deep Scan purchase and report flows through the application's container and the
 * real view models, with the main dispatcher swapped to Unconfined for each test. Shared helpers
 * from DeepScanTestSupport add entries, grant a paid credit through a TestStoreGateway and
 * PurchaseProcessor, read the entitlement summary, and await flows while idling the main looper.
 * Tests check the credit balance at each step: a queued report reserves a credit, a completed run
 * spends it, and a cancelled one returns it to available. Some reports are moved straight through
 * the repository's createQueuedReport, markRunning, saveClassification and complete calls to reach
 * a known state without a provider run.
 */
package com.meldelia.app.deepscan

import androidx.activity.ComponentActivity
import com.meldelia.app.core.analysis.deepscan.CreateReportResult
import com.meldelia.app.core.analysis.deepscan.DeepScanCandidateEngine
import com.meldelia.app.core.analysis.deepscan.DeepScanReportAssembler
import com.meldelia.app.core.analysis.deepscan.DeepScanFindingKind
import com.meldelia.app.core.analysis.deepscan.DeepScanFinding
import com.meldelia.app.core.analysis.deepscan.DeepScanLocalMetrics
import com.meldelia.app.core.analysis.deepscan.DeepScanReportContent
import com.meldelia.app.core.analysis.deepscan.DeepScanReportInput
import com.meldelia.app.core.analysis.deepscan.DeepScanClassificationSet
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.analysis.spotlight.DataSpotlightStatus
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.data.billing.GatewayResponseCode
import com.meldelia.app.data.billing.GooglePlayBillingRepository
import com.meldelia.app.data.deepscan.DeepScanCoordinator
import com.meldelia.app.data.deepscan.StartDeepScanResult
import com.meldelia.app.feature.analysis.DeepScanActionState
import com.meldelia.app.feature.analysis.DeepScanDialog
import com.meldelia.app.feature.analysislab.AnalysisLabEffect
import com.meldelia.app.feature.analysislab.AnalysisLabMessage
import com.meldelia.app.feature.analysislab.AnalysisLabUiState
import com.meldelia.app.feature.analysislab.AnalysisLabViewModel
import com.meldelia.app.feature.reports.AnalysisHistoryUiState
import com.meldelia.app.feature.reports.AnalysisHistoryViewModel
import com.meldelia.app.feature.reports.DeepScanReportEffect
import com.meldelia.app.feature.reports.DeepScanReportViewModel
import com.meldelia.app.feature.reports.PurchaseReconciliationStatus
import com.meldelia.app.feature.reports.PurchasesReportsUiState
import com.meldelia.app.feature.reports.PurchasesReportsViewModel
import com.meldelia.app.feature.reports.ReportCatalogAvailability
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The seven Deep Scan / purchases / reports / Spotlight / Analysis Lab jobs, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class DeepScanJobsTest {
    /**
     * Unconfined makes view-model coroutines on Dispatchers.Main run at once on the calling
     * thread; resetMain after each test restores the dispatcher for the next one.
     */
    @Before fun mainDispatcher() = Dispatchers.setMain(Dispatchers.Unconfined)
    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    /**
     * Builds the Analysis Lab view model over the container's flows; billing replaces only the
     * catalog, so a test can supply a store with a chosen launch result while entitlements still
     * come from the container.
     */
    private fun lab(billing: GooglePlayBillingRepository? = null) = AnalysisLabViewModel(
        entryCount = container.entryRepository.observeAllForAnalysis().map { it.size },
        billingCatalog = billing?.catalog ?: container.billingRepository.catalog,
        entitlementSummary = container.entitlementRepository.observeSummary(deepScanId),
        nonterminalReports = container.deepScanRepository.observeNonterminalReport(),
        startDeepScan = container.deepScanCoordinator::startNew,
        retryDeepScan = container.deepScanCoordinator::retry,
    )

    /**
     * Waits until the report is COMPLETE or FAILED_RETRYABLE and returns it; a report that stays
     * in any other status fails after the 30-second wait.
     */
    private fun report(id: String) = container.deepScanRepository.observeReport(id)
        .await { it?.status == ReportStatus.COMPLETE || it?.status == ReportStatus.FAILED_RETRYABLE }!!

    @Test
    fun purchasesScreenShowsUnpaidBalanceWithoutAStoreAndChecksPurchases() {
        val viewModel = PurchasesReportsViewModel(
            container.entitlementRepository.observeSummary(deepScanId),
            container.billingRepository.catalog,
            container.purchaseProcessor.processingState,
            container.purchaseProcessor::onForeground,
        )
        // With no purchase granted the balance is zero, and the container's billing repository
        // leaves the catalog BILLING_UNAVAILABLE.
        val content = viewModel.uiState.await { it is PurchasesReportsUiState.Content } as PurchasesReportsUiState.Content
        assertEquals(0, content.availableDeepScans)
        assertEquals(ReportCatalogAvailability.BILLING_UNAVAILABLE, content.catalogAvailability)

        // reconcile runs the processor's foreground check, and the test then waits for it to end
        // as FAILED.
        viewModel.reconcile()
        viewModel.uiState.await {
            (it as? PurchasesReportsUiState.Content)?.reconciliationStatus == PurchaseReconciliationStatus.FAILED
        }
    }

    @Test
    fun buyingConfirmsThenShowsTheStoresUnavailableAnswerAndGrantsNothing() {
        addEntries(15)
        // A separate billing repository whose gateway answers any launch with BILLING_UNAVAILABLE;
        // connectAndRefresh loads its catalog before the view model reads it.
        val billing = GooglePlayBillingRepository(TestStoreGateway(launchCode = GatewayResponseCode.BILLING_UNAVAILABLE), AnalysisProductCatalog.supported)
        runBlocking { billing.connectAndRefresh() }
        val viewModel = lab(billing)
        // With 15 entries, a loaded catalog and no credit, the lab offers Buy.
        viewModel.uiState.await { (it as? AnalysisLabUiState.Content)?.action is DeepScanActionState.Buy }

        viewModel.onDeepScanAction()
        viewModel.uiState.await { (it as? AnalysisLabUiState.Content)?.dialog is DeepScanDialog.Purchase }
        viewModel.confirmDeepScanDialog()
        // The first effect after confirming is the launch request, whose product id is then passed
        // to the store launch.
        val effect = viewModel.effects.await { true } as AnalysisLabEffect.LaunchPurchase
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The store's unavailable answer is fed back into the view model, which must show
        // PURCHASE_UNAVAILABLE while the balance stays at zero.
        viewModel.onPurchaseLaunchResult(billing.launch(activity, effect.productId))

        viewModel.uiState.await { (it as? AnalysisLabUiState.Content)?.message == AnalysisLabMessage.PURCHASE_UNAVAILABLE }
        assertEquals(0, summary().available)
    }

    @Test
    fun startingWithoutCreditAsksForAPurchase() {
        addEntries(15)
        // Without a credit, startNew returns NoEntitlement and no nonterminal report is left
        // behind.
        assertEquals(StartDeepScanResult.NoEntitlement, runBlocking { container.deepScanCoordinator.startNew() })
        assertEquals(null, runBlocking { container.deepScanRepository.observeNonterminalReport().first() })
    }

    @Test
    fun paidScanRunsThroughTheGeminiStandInAndSpendsTheCredit() {
        addEntries(16)
        grantPaidCredit()
        assertEquals(1, summary().available)

        // The cast fails the test unless startNew returns Started; once the run completes, nothing
        // is left available or reserved.
        val started = runBlocking { container.deepScanCoordinator.startNew() } as StartDeepScanResult.Started
        assertEquals(ReportStatus.COMPLETE, report(started.reportId).status)
        assertEquals(0, summary().available)
        assertEquals(0, summary().reserved)
    }

    @Test
    fun interruptedReportIsRecoveredThenRetriedAndCancelledReportsReturnTheCredit() {
        addEntries(15)
        grantPaidCredit()
        val repository = container.deepScanRepository
        // Fixed input with epoch bounds and 15 entries; creating the queued report moves the
        // granted credit into reserved.
        val input = DeepScanReportInput(Instant.EPOCH, Instant.EPOCH, 15, "fingerprint", "analysis", "discovery")
        val queued = runBlocking { repository.createQueuedReport(input) } as CreateReportResult.Created
        assertEquals(1, summary().reserved)
        // The report is marked running but no coordinator is driving it, so it looks like a run
        // that was cut off.
        runBlocking { repository.markRunning(queued.report.id) }

        // The next app start builds a new coordinator, whose start() recovers the interrupted run.
        val nextStart = DeepScanCoordinator(container.entryRepository, container.semanticAnalysisRepository,
            container.patternsAnalysisRepository, repository, DeepScanCandidateEngine(), container.deepScanProvider,
            DeepScanReportAssembler(), Dispatchers.IO)
        // start() finds the running report and turns it into FAILED_RETRYABLE, which the next wait
        // observes.
        nextStart.start()
        val recovered = repository.observeReport(queued.report.id).await { it?.status == ReportStatus.FAILED_RETRYABLE }!!
        runBlocking { nextStart.retry(recovered.id) }
        // The retry keeps the report retryable until its launched run starts, so wait for the end.
        repository.observeReport(recovered.id).await { it?.status == ReportStatus.COMPLETE }

        // A second token makes this a new purchase to grant, rather than the one already consumed.
        grantPaidCredit("paid-token-2")
        val second = runBlocking { repository.createQueuedReport(input) } as CreateReportResult.Created
        // Cancelling the queued report marks it CANCELLED and returns its reserved credit, leaving
        // 1 available and 0 reserved.
        runBlocking { nextStart.cancel(second.report.id) }
        assertEquals(ReportStatus.CANCELLED, runBlocking { repository.getReport(second.report.id) }!!.status)
        assertEquals(1, summary().available)
        assertEquals(0, summary().reserved)
    }

    @Test
    fun historyListsTheReportAndItsScreenOpensASupportingEntry() {
        val ids = addEntries(15)
        grantPaidCredit()
        val repository = container.deepScanRepository
        val input = DeepScanReportInput(Instant.EPOCH, Instant.EPOCH, 15, "fingerprint", "analysis", "discovery")
        val reportId = (runBlocking { repository.createQueuedReport(input) } as CreateReportResult.Created).report.id
        // Fixed metric numbers for the finding; the finding's supporting entries are the first two
        // added ids.
        val metrics = DeepScanLocalMetrics(2, 2, 15, 13.3, null, null, null, 40, Expectedness.UNUSUAL, null, null, null)
        val finding = DeepScanFinding("candidate:a", DeepScanFindingKind.CROSS_THEME, "Herons", "Herons recur.", "Chance.", metrics, ids.take(2), emptyList())
        // Moves the report through running, classification and completion directly, so history and
        // the report screen see a COMPLETE report without any provider run.
        runBlocking {
            repository.markRunning(reportId)
            repository.saveClassification(reportId, DeepScanClassificationSet(emptyList()), "gemini-test")
            repository.complete(reportId, DeepScanReportContent("Herons", "Herons recur.", "candidate:a", listOf(finding), emptyList()))
        }

        val history = AnalysisHistoryViewModel(repository.observeReports(), container.deepScanCoordinator::retry, container.deepScanCoordinator::cancel)
        val rows = (history.uiState.await { it is AnalysisHistoryUiState.Content } as AnalysisHistoryUiState.Content).reports
        assertEquals(listOf(reportId), rows.map { it.id })

        // The report screen receives the current entry ids as a set, kept in insertion order by
        // linkedSetOf.
        val entryIds = container.entryRepository.observeAllForAnalysis().map { entries -> entries.mapTo(linkedSetOf()) { it.id } }
        val screen = DeepScanReportViewModel(reportId, repository.observeReport(reportId), entryIds, container.entryRepository::get,
            container.deepScanCoordinator::retry, container.deepScanCoordinator::cancel)
        // Waits until both supporting entries are loaded on the screen before opening one.
        screen.uiState.await { it.report?.supportingEntries?.size == 2 }
        screen.openSupportingEntry(ids[0])
        // Opening a supporting entry emits an OpenEntry effect that carries its id.
        assertEquals(DeepScanReportEffect.OpenEntry(ids[0]), screen.effects.await { true })
    }

    @Test
    fun dataSpotlightGeneratesFromTheJournalAndRefreshes() {
        val ids = addEntries(3)
        // Waits for at least one complete semantic analysis with a metric before asking for a
        // Spotlight.
        container.semanticAnalysisRepository.observeAllAnalyses()
            .await { records -> records.any { it.status == SemanticAnalysisStatus.COMPLETE && it.metric != null } }
        // The stand-in's focus word rarely fits the Spotlight rules, so its answer may end as a
        // FAILED record that Home offers to retry; either way one journal entry was asked about.
        // Home retries while the journal's analyses are still settling.
        val first = flow { while (true) emit(container.dataSpotlightRepository.generate(force = false)) }.await { it != null }!!
        // Either final status is accepted, but the source must be one of the three added entries.
        assertTrue(first.sourceEntryId in ids && first.status in setOf(DataSpotlightStatus.COMPLETE, DataSpotlightStatus.FAILED))
        // force = true asks for a new Spotlight even though one exists; only PENDING is rejected,
        // so COMPLETE and FAILED both pass.
        val refreshed = flow { while (true) emit(container.dataSpotlightRepository.generate(force = true)) }.await { it != null }!!
        assertTrue(refreshed.sourceEntryId in ids && refreshed.status != DataSpotlightStatus.PENDING)
    }

    @Test
    fun analysisLabShowsCoverageBalanceAndStartsAPaidScan() {
        addEntries(15)
        grantPaidCredit()
        val viewModel = lab()
        // Waits for the Available action, which appears only after the granted credit is seen; the
        // content then shows 15 entries and one scan.
        val content = viewModel.uiState.await { (it as? AnalysisLabUiState.Content)?.action is DeepScanActionState.Available } as AnalysisLabUiState.Content
        assertEquals(15, content.entryCount)
        assertEquals(1, content.availableScanCount)

        viewModel.onDeepScanAction()
        // With a credit available, confirming starts the scan and the first effect opens its
        // report; report() then waits for that report to finish.
        viewModel.confirmDeepScanDialog()
        val open = viewModel.effects.await { true } as AnalysisLabEffect.OpenReport
        report(open.reportId)
    }
}
