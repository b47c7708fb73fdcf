/*
 * Runs the Patterns screens' view models and the deep-scan path on an in-memory Room journal.
 * setUp builds the entry repository, the common-occurrence repository and the patterns repository
 * around a real engine, with a fixed clock and UTC zone. Each test seeds entries with seed(). It
 * then waits on a view model's StateFlow with await until a Content state appears, or reads
 * snapshots from the repository. The main dispatcher is set to Unconfined for each test and reset
 * afterwards, and the database is closed.
 */
package com.meldelia.app.patterns

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.meldelia.app.core.analysis.patterns.AnalysisCapability
import com.meldelia.app.core.analysis.patterns.Insight
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisEngine
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.meldelia.app.core.analysis.patterns.ProspectiveStatus
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.validation.EntryValidator
import com.meldelia.app.data.analysis.RoomCommonOccurrenceAnalysisRepository
import com.meldelia.app.data.analysis.RoomPatternsAnalysisRepository
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.repository.RoomEntryRepository
import com.meldelia.app.feature.insights.EvidenceUiState
import com.meldelia.app.feature.insights.EvidenceViewModel
import com.meldelia.app.feature.insights.InsightDetailUiState
import com.meldelia.app.feature.insights.InsightDetailViewModel
import com.meldelia.app.feature.insights.PatternsUiState
import com.meldelia.app.feature.insights.PatternsViewModel
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs of the Patterns area, run on a Room journal wired as AppContainer wires it. */
@RunWith(RobolectricTestRunner::class)
class PatternsJobsTest {
    /**
     * Fixed clock shared by the repository, engine and patterns repository, so ages and spans come
     * out the same on every run.
     */
    private val clock = Clock.fixed(Instant.parse("2026-06-01T12:00:00Z"), ZoneOffset.UTC)
    private val policy = PatternsAnalysisPolicy.Production
    private lateinit var db: MeldeliaDatabase
    private lateinit var entries: RoomEntryRepository
    private lateinit var commonOccurrence: RoomCommonOccurrenceAnalysisRepository
    private lateinit var patterns: RoomPatternsAnalysisRepository

    @Before
    fun setUp() {
        // Runs work scheduled on the main dispatcher, such as view-model coroutines, inline on the
        // test thread.
        Dispatchers.setMain(Dispatchers.Unconfined)
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), MeldeliaDatabase::class.java).build()
        entries = RoomEntryRepository(db, EntryValidator(), clock)
        // The last argument throws when called, so any test that reaches it fails with "no
        // analysis here".
        commonOccurrence = RoomCommonOccurrenceAnalysisRepository(entries, db.commonOccurrenceAnalysisDao(), { error("no analysis here") })
        // The engine runs on Default, off the test thread; results are reached through await's
        // timeout.
        val engine = PatternsAnalysisEngine(clock, { ZoneOffset.UTC }, policy, Dispatchers.Default)
        // engine::analyze is passed as the analysis function, so snapshots come from the real
        // engine.
        patterns = RoomPatternsAnalysisRepository(
            entries, db.analysisCheckpointDao(), policy, clock, { ZoneOffset.UTC }, emptyFlow(),
            commonOccurrence.observeCandidateWeights(), Dispatchers.Default, engine::analyze,
        )
    }

    @After
    fun tearDown() {
        db.close()
        Dispatchers.resetMain()
    }

    // Every third entry is a clock number seen twice (Number → Number); the rest rotate three pairs.
    // Four days apart, so the Number pair spans over 90 days and reaches Supported.
    private fun seed(count: Int) = runBlocking {
        val others = listOf(
            SynchronicityType.Word to SynchronicityType.Person,
            SynchronicityType.Thought to SynchronicityType.Event,
            SynchronicityType.Media to SynchronicityType.Place,
        )
        repeat(count) { i ->
            val (type, matching) = if (i % 3 == 0) SynchronicityType.Number to SynchronicityType.Number else others[i % 9 / 3]
            entries.create(CreateEntryCommand(EntryValues(
                LocalDate.of(2026, 1, 1).plusDays(4L * i), LocalTime.of(9, 0), "UTC", "Saw 11:11 on entry $i",
                "Then again $i", TimeGap(TimeGapCategory.Unspecified), type, matching, SynchronicitySource.Book,
                emptyList(), 3, null, null, emptyList(),
            )))
        }
    }

    /**
     * Blocks until the flow holds a value matching the predicate, failing after 60 s.
     */
    private fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T = runBlocking { withTimeout(60_000) { first(predicate) } }

    private fun numberInsight(): Insight = runBlocking {
        // Thirty seeded entries give ten Number → Number entries (indexes 0, 3, …, 27).
        patterns.observeSnapshot().first().insights.single { it.title == "Relationship: Number → Number" }
    }

    @Test
    fun patternsScreenShowsCapabilityAndInsightsFromStoredEntries() {
        seed(30)
        val content = PatternsViewModel(patterns, commonOccurrence).uiState.await { it is PatternsUiState.Content } as PatternsUiState.Content
        assertEquals(AnalysisCapability.Relationships, content.snapshot.capability)
        // At 30 entries the next capability is reached at 50.
        assertEquals(50, policy.nextCapabilityEntryCount(content.snapshot.entryCount))
        assertTrue(content.snapshot.insights.any { it.title == "Relationship: Number → Number" })
    }

    @Test
    fun tooFewEntriesShowTheProgressState() {
        seed(3)
        val content = PatternsViewModel(patterns, commonOccurrence).uiState.await { it is PatternsUiState.Content } as PatternsUiState.Content
        assertEquals(AnalysisCapability.TotalsOnly, content.snapshot.capability)
        assertTrue(content.snapshot.patterns.isEmpty())
        assertEquals(5, policy.nextCapabilityEntryCount(3))
    }

    @Test
    fun insightDetailShowsEvidenceProspectiveAndAdvancedStatistics() {
        seed(30)
        val insight = numberInsight()
        val content = InsightDetailViewModel(patterns, insight.patternId).uiState.await { it is InsightDetailUiState.Content } as InsightDetailUiState.Content
        val metrics = content.pattern.metrics
        assertEquals(10, metrics.observedCount)
        // Lift = (10/30) ÷ ((10/30) × (10/30)) = 3.0, since the trigger and matching types
        // coincide on the same ten entries.
        assertEquals(3.0, metrics.lift!!, 1e-9)
        assertNotNull(metrics.fdrAdjustedProbability)
        assertNotNull(metrics.permutationCount)
        // The clock sits close to the last seeded event, so there is too little later data for a
        // prospective check.
        assertEquals(ProspectiveStatus.NotEnoughFutureData, metrics.prospectiveStatus)
    }

    @Test
    fun supportingEntriesListNewestFirstAndOpenTheEntry() {
        seed(30)
        val insight = numberInsight()
        val viewModel = EvidenceViewModel(patterns, insight.patternId, commonOccurrence.observeSemanticModelEntryIds())
        val content = viewModel.uiState.await { it is EvidenceUiState.Content } as EvidenceUiState.Content
        assertEquals(insight.supportingEntryIds.toSet(), content.entries.map { it.id }.toSet())
        assertEquals(content.entries.sortedByDescending { it.eventAt }, content.entries)
        // Index 27 is the last Number entry and has the latest date, so it comes first in
        // newest-first order.
        assertEquals("Saw 11:11 on entry 27", runBlocking { entries.get(content.entries.first().id) }!!.triggerEvent)
    }

    @Test
    fun deepScanReadsSnapshotBoundToEntriesWithCandidateWeights() = runBlocking {
        seed(30)
        val weights = commonOccurrence.observeCandidateWeights().first()
        val all = entries.getAllForAnalysisSnapshot()
        val snapshot = patterns.getSnapshotForEntries(all)
        // The snapshot lists exactly the ids it was given, sorted.
        assertEquals(all.map { it.id }.sorted(), snapshot.analyzedEntryIds)
        // Candidate weights have a key for every stored entry.
        assertEquals(all.map { it.id }.toSet(), weights.weights.keys)
        // Producing the snapshot leaves at least one checkpoint row in the database.
        assertTrue(db.analysisCheckpointDao().getAll().isNotEmpty())
    }
}
