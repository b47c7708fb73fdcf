/*
 * Drives the app's real container end to end: each test creates or edits journal entries through
 * the entry repository, then polls the database or waits on a repository flow until the background
 * coordinators started with the application have written their results. Common-occurrence rows are
 * compared by fingerprint to tell a fresh score from a stale one. The semantic test reads the
 * stored record's status and attempt count. Every wait is capped at 30 seconds, so a job that
 * never runs fails the test with a timeout instead of hanging.
 */
package com.meldelia.app.cloud

import androidx.test.core.app.ApplicationProvider
import com.meldelia.app.MeldeliaApplication
import com.meldelia.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.UpdateEntryCommand
import com.meldelia.app.data.model.GeminiSemanticClassifier
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The four cloud-area jobs, through the container and coordinators MeldeliaApplication starts. */
@RunWith(RobolectricTestRunner::class)
class CloudAnalysisJobsTest {
    /**
     * Resolved once per test instance from the running application, so every helper and test uses
     * the same database and coordinators the application started.
     */
    private val container = ApplicationProvider.getApplicationContext<MeldeliaApplication>().appContainer
    private val commonOccurrenceDao = container.database.commonOccurrenceAnalysisDao()

    /**
     * Builds fixed entry values that differ only in the two event texts, so any fingerprint change
     * between two calls can only come from those texts.
     */
    private fun values(trigger: String, matching: String) = EntryValues(
        eventDate = LocalDate.of(2026, 3, 2), eventTime = LocalTime.NOON, eventZoneId = "UTC",
        triggerEvent = trigger, matchingEvent = matching, timeGap = TimeGap(TimeGapCategory.SeveralMinutes),
        type = SynchronicityType.Word, matchingType = SynchronicityType.Word, source = SynchronicitySource.Book,
        tags = emptyList(), significance = 0, notes = null, location = null, people = emptyList(),
    )

    /**
     * Blocks on the create call and returns the new entry's id, so the id is ready before any
     * waiting starts.
     */
    private fun add(trigger: String, matching: String): String =
        runBlocking { container.entryRepository.create(CreateEntryCommand(values(trigger, matching))) }

    /**
     * Calls read every 50 ms until it gives a non-null value and returns it; withTimeout throws
     * after 30 seconds, which fails the test. The result type is non-null because the loop only
     * exits on a non-null value.
     */
    private fun <T : Any> eventually(read: suspend () -> T?): T = runBlocking {
        withTimeout(30_000) {
            var value = read()
            while (value == null) { delay(50); value = read() }
            value
        }
    }

    /**
     * Suspends until the flow's first element that matches predicate, under the same 30-second
     * cap.
     */
    private fun <T> Flow<T>.awaitFirst(predicate: (T) -> Boolean): T =
        runBlocking { withTimeout(30_000) { first(predicate) } }

    @Test
    fun backgroundReanalysisScoresNewAndEditedEntriesAndDetailShowsIt() {
        val id = add("a yellow kite over the park", "my sister mentioned a kite")
        // The first stored row is the baseline fingerprint for detecting the re-analysis after the
        // edit.
        val stored = eventually { commonOccurrenceDao.getByEntryId(id) }

        runBlocking { container.entryRepository.update(UpdateEntryCommand(id, values("a yellow kite over the park", "the kite shop opened"))) }
        // Only a row whose fingerprint differs from the first one counts, so the wait goes on
        // while the old row is still in the table.
        val fresh = eventually { commonOccurrenceDao.getByEntryId(id)?.takeIf { it.fingerprint != stored.fingerprint } }
        assertNotNull(fresh.commonOccurrenceScore)

        // The detail flow may first emit non-Content states, so the wait skips them before
        // casting.
        val shown = container.commonOccurrenceAnalysisRepository.observeEntry(id)
            .awaitFirst { it is EntryCommonOccurrenceState.Content } as EntryCommonOccurrenceState.Content
        assertEquals(fresh.fingerprint, shown.result.fingerprint)
        assertEquals(fresh.commonOccurrenceScore, shown.result.score)
    }

    @Test
    fun everydayExposureShowsNotEnoughDataThenSummarisesOnlyTheLastEntries() {
        val repository = container.commonOccurrenceAnalysisRepository
        repeat(2) { add("a paper kite number $it", "a kite again") }
        // The null check runs only after both rows exist, so the null cannot come from rows still
        // being written.
        eventually { runBlocking { commonOccurrenceDao.getAll() }.takeIf { it.size == 2 } }
        assertNull(runBlocking { withTimeout(30_000) { repository.observeEverydayExposure().first() } })

        repeat(4) { add("a paper boat number $it", "a boat again") }
        eventually { runBlocking { commonOccurrenceDao.getAll() }.takeIf { it.size == 6 } }
        // With six analysed rows and limit 5, the summary is expected to cover five recent
        // entries, all five of them analysed.
        val summary = repository.observeEverydayExposure(limit = 5).awaitFirst { it != null }!!
        assertEquals(5, summary.recentEntryCount)
        assertEquals(5, summary.analyzedCount)
    }

    @Test
    fun newEntriesGetStoredSemanticAnalysisAndRetryRerunsIt() {
        val id = add("an orange lantern by the door", "a lantern shop opened")
        val record = container.semanticAnalysisRepository.observeEntry(id)
            .awaitFirst { it?.status == SemanticAnalysisStatus.COMPLETE }!!
        assertEquals("gemini-3.5-flash-lite:meldelia-structured-semantic-v1", record.provenance?.model)

        val semanticDao = container.database.semanticAnalysisDao()
        // Attempt count before the retry; the wait below needs a larger count together with the
        // complete status to show that a new run finished.
        val attempts = runBlocking { semanticDao.getByEntryId(id)!!.attemptCount }
        container.semanticAnalysisCoordinator.retry(id)
        eventually { semanticDao.getByEntryId(id)?.takeIf { it.attemptCount > attempts && it.statusKey == "complete" } }
    }

    @Test
    fun entryDetailCommonOccurrenceUsesTheGeminiClassifier() {
        val id = add("an orange lantern by the door", "a violin melody at dusk")
        // Waits until the content reports that the semantic model was used, since earlier content
        // may come from a result without it.
        val content = container.commonOccurrenceAnalysisRepository.observeEntry(id)
            .awaitFirst { (it as? EntryCommonOccurrenceState.Content)?.result?.usedSemanticModel == true }
            as EntryCommonOccurrenceState.Content
        assertEquals(GeminiSemanticClassifier.MODEL_VERSION, content.result.modelVersion)
        assertEquals(content.result.fingerprint, runBlocking { commonOccurrenceDao.getByEntryId(id)!!.fingerprint })
    }
}
