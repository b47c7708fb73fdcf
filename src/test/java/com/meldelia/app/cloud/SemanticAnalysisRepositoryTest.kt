/*
 * Builds a RoomSemanticAnalysisRepository by hand over a DreamTestStore's entries and DAO, with a
 * provider whose client answers inline, so the rows under test are written only through this
 * repository. One entry is created per test instance. Each test first stores a complete analysis,
 * then checks what the repository does to that stored row: it recomputes an outdated metric on
 * read, and it restores the previous row when a forced re-run is cancelled.
 */
package com.meldelia.app.cloud

import android.app.Application
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.data.semantic.GeminiSemanticAnalysisProvider
import com.meldelia.app.data.semantic.GeminiStructuredClient
import com.meldelia.app.data.semantic.RoomSemanticAnalysisRepository
import com.meldelia.app.dreams.DreamTestStore
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The semantic repository's stored rows, apart from the coordinators the app starts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SemanticAnalysisRepositoryTest {
    private val store = DreamTestStore()
    private val dao = store.database.semanticAnalysisDao()
    /**
     * JUnit builds a new instance for each test, so every test starts with exactly this one
     * freshly created entry.
     */
    private val id = runBlocking {
        store.entries.create(
            CreateEntryCommand(
                EntryValues(
                    LocalDate.of(2026, 3, 2), LocalTime.NOON, "UTC", "rain", "rain on the radio",
                    TimeGap(TimeGapCategory.SeveralMinutes), SynchronicityType.Word, SynchronicityType.Word,
                    SynchronicitySource.Radio, emptyList(), 0, null, null, emptyList(),
                ),
            ),
        )
    }

    /**
     * wordCommonness returns 0.5 for any input, so the metric does not vary with word frequency.
     */
    private fun repository(client: GeminiStructuredClient) = RoomSemanticAnalysisRepository(
        store.entries, dao,
        GeminiSemanticAnalysisProvider(client, MutableStateFlow(SemanticServiceState.Ready("gemini-3.5-flash-lite:meldelia-structured-semantic-v1"))),
        wordCommonness = { 0.5 },
    )

    @Test
    fun outdatedMetricIsRecomputedAndWrittenBack() = runBlocking {
        val repository = repository(object : GeminiStructuredClient {
            override suspend fun generate(prompt: String, repairInstruction: String?) = GeminiSemanticAnalysisProviderTest.valid
        })
        assertEquals(SemanticAnalysisStatus.COMPLETE, repository.analyze(id, force = false)?.status)
        // Rewrites the stored row with an older metric engine version, so the next read must treat
        // its metric as outdated.
        dao.upsert(dao.getByEntryId(id)!!.copy(metricEngineVersion = "meldelia_metrics_v0"))

        // Reading the current analyses triggers the recompute; the two assertions check both the
        // returned metric and the version written back through the DAO.
        val current = repository.getCurrentAnalysesForEntries(listOf(store.entries.get(id)!!)).single()
        assertEquals("meldelia_metrics_v1", current.metric?.metricEngineVersion)
        assertEquals("meldelia_metrics_v1", dao.getByEntryId(id)!!.metricEngineVersion)
    }

    @Test
    fun cancelledProviderCallPutsThePreviousRowBack() = runBlocking {
        var calls = 0
        val repository = repository(object : GeminiStructuredClient {
            // The first call completes the baseline analysis; every later call suspends until
            // cancelled, which keeps the forced run in flight.
            override suspend fun generate(prompt: String, repairInstruction: String?): String =
                if (++calls == 1) GeminiSemanticAnalysisProviderTest.valid else awaitCancellation()
        })
        repository.analyze(id, force = false)
        val previous = dao.getByEntryId(id)
        val run = launch(Dispatchers.Default) { repository.analyze(id, force = true) }
        // Waits until the forced run has marked the row pending, so the cancel lands while the
        // provider call is suspended.
        withTimeout(10_000) { while (dao.getByEntryId(id)?.statusKey != "pending") delay(10) }
        run.cancelAndJoin()
        // After cancelAndJoin the row must equal the complete row from before, not the pending
        // one.
        assertEquals(previous, dao.getByEntryId(id))
    }
}
