/*
 * Exercises each entry screen (new entry, edit, my entries, detail, timeline, stats) through its
 * route on the app's container, then checks the repository directly. Test data goes in through
 * values and add, bypassing the UI. show mounts a route in a Robolectric activity under
 * MeldeliaTheme, and tap waits for a node, scrolls to it and clicks it. Text is looked up through
 * R.string, so the tests follow the resources rather than literal wording.
 */
package com.meldelia.app.entries

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.meldelia.app.MeldeliaApplication
import com.meldelia.app.R
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.designsystem.theme.MeldeliaTheme
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.UpdateEntryCommand
import com.meldelia.app.core.model.isDreamJournalEntry
import com.meldelia.app.core.ui.formatEntryDate
import com.meldelia.app.feature.detail.EntryDetailRoute
import com.meldelia.app.feature.entries.MyEntriesRoute
import com.meldelia.app.feature.entry.NewEntryRoute
import com.meldelia.app.feature.stats.StatsRoute
import com.meldelia.app.feature.timeline.TimelineRoute
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The entry screens' jobs, each through its route on the app's own container and Room store. */
@RunWith(RobolectricTestRunner::class)
class EntriesJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: MeldeliaApplication = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads appContainer.
     */
    private val container get() = app.appContainer
    /**
     * Uses the same system zone that values stores, so date headers and this-week counts match.
     */
    private val today = LocalDate.now(ZoneId.systemDefault())

    private fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * Fills the matching event with "$trigger again" and uses Word for both type slots and Book as
     * source; dates default to today, significance to 0 and notes to null.
     */
    private fun values(
        trigger: String,
        date: LocalDate = today,
        tags: List<String> = emptyList(),
        significance: Int = 0,
        notes: String? = null,
        gap: TimeGap = TimeGap(TimeGapCategory.SeveralMinutes),
    ) = EntryValues(
        date, LocalTime.NOON, ZoneId.systemDefault().id, trigger, "$trigger again", gap, SynchronicityType.Word,
        SynchronicityType.Word, SynchronicitySource.Book, tags, significance, notes, null, emptyList(),
    )

    private fun add(values: EntryValues): String = runBlocking { container.entryRepository.create(CreateEntryCommand(values)) }
    /**
     * Reads only the timeline's first emission.
     */
    private fun entries() = runBlocking { container.entryRepository.observeTimeline().first() }

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { MeldeliaTheme(content) }
    }

    /**
     * Waits up to 20 seconds for at least one matching node; waitUntil throws on timeout.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        // Clicks the first match. The scroll runs inside runCatching because performScrollTo fails
        // on nodes outside a scrollable container, then waitForIdle lets the click's effects
        // settle.
        compose.onAllNodes(matcher)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    private fun tap(text: String) = tap(hasText(text))
    /**
     * Requiring a SetText action picks the editable field, not other text that equals its label.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() } }

    @Test
    fun newEntryRejectsAnEmptyRequiredFieldThenSavesTheFilledForm() {
        var saved: String? = null
        show { NewEntryRoute(container, onBack = {}, onSaved = { saved = it }) }
        // Saving the empty form shows the required-field error and stores nothing.
        tap(str(R.string.new_entry_save))
        waitFor(hasText(str(R.string.new_entry_error_required)))
        assertTrue(entries().isEmpty())

        field(str(R.string.entry_trigger_label)).performTextInput("A heron at the pond")
        tap(hasContentDescription(str(R.string.back_description)))
        tap(str(R.string.cancel)) // the unsaved-changes confirmation keeps the draft
        field(str(R.string.entry_matching_label)).performTextInput("A heron on a poster")
        tap(str(R.string.entry_type_word))
        tap(str(R.string.new_entry_add_details))
        tap(str(R.string.new_entry_time_gap))
        tap(str(R.string.time_gap_same_moment))
        tap(str(R.string.new_entry_significance))
        // Picks significance 4 of 5 through the star's content description.
        tap(hasContentDescription(str(R.string.significance_set_action, 4, 5)))
        tap(str(R.string.new_entry_tags))
        // The trailing comma ends the tag; it is stored as "birds" without the comma.
        field(str(R.string.new_entry_tags)).performTextInput("birds,")
        tap(str(R.string.entry_detail_source))
        tap(str(R.string.entry_source_book))
        field(str(R.string.new_entry_people)).performTextInput("Ann,")
        tap(str(R.string.new_entry_save))
        compose.waitUntil(20_000) { saved != null }

        // single fails if the save created more than one entry.
        val entry = entries().single()
        assertEquals(saved, entry.id)
        assertEquals(listOf("A heron at the pond", "A heron on a poster"), listOf(entry.triggerEvent, entry.matchingEvent))
        assertEquals(SynchronicityType.Word, entry.type)
        assertEquals(TimeGapCategory.SameMoment, entry.timeGap.category)
        assertEquals(4, entry.significance)
        assertEquals(listOf("birds") to listOf("Ann"), entry.tags to entry.people)
        assertEquals(SynchronicitySource.Book, entry.source)
    }

    @Test
    fun newDreamHasDreamFieldsAndSpellCheckReportsAnUnavailableChecker() {
        var saved: String? = null
        // createDream switches the form to the dream fields.
        show { NewEntryRoute(container, onBack = {}, onSaved = { saved = it }, createDream = true) }
        val narrative = str(R.string.dream_journal_narrative_title)
        field(narrative).performTextInput("I was flying over the sea")
        tap(str(R.string.dream_spell_check_field, narrative))
        // In this environment the checker reports that it is unavailable, and the test expects
        // that message.
        waitFor(hasText(str(R.string.dream_spell_check_unavailable)))
        tap(str(R.string.done))
        tap(str(R.string.new_entry_save))
        compose.waitUntil(20_000) { saved != null }

        val dream = entries().single()
        assertTrue(dream.isDreamJournalEntry)
        assertEquals("I was flying over the sea", dream.triggerEvent)
        // The dream narrative is stored as both trigger event and notes.
        assertEquals("I was flying over the sea", dream.notes)
    }

    @Test
    fun editingPrefillsTheEntryAndSavesTheChange() {
        val id = add(values("An owl at night", tags = listOf("birds")))
        var saved: String? = null
        show { NewEntryRoute(container, onBack = {}, onSaved = { saved = it }, entryId = id) }
        // Waits for the prefilled value in the editable field, so the replacement is not applied
        // before the entry loads.
        waitFor(hasText("An owl at night") and hasSetTextAction())
        field(str(R.string.entry_trigger_label)).performTextReplacement("A barn owl at night")
        tap(str(R.string.new_entry_save))
        compose.waitUntil(20_000) { saved == id }

        val edited = runBlocking { container.entryRepository.get(id)!! }
        assertEquals("A barn owl at night", edited.triggerEvent)
        // A field that was not edited keeps its stored value.
        assertEquals(listOf("birds"), edited.tags)
    }

    @Test
    fun myEntriesSearchesByTermAndOpensAnEntry() {
        val heron = add(values("A heron at the pond", tags = listOf("water")))
        add(values("An owl at night"))
        var opened: String? = null
        show { MyEntriesRoute(container, onBack = {}, onEntrySelected = { opened = it }, onEdit = {}) }
        waitFor(hasText("An owl at night", substring = true))
        // Mixed case and two terms: "heron" matches the title and "water" the tag, while the owl
        // entry matches neither.
        field(str(R.string.dream_journal_search)).performTextInput("WATER heron")
        // Filtering is applied asynchronously, so the test waits until the owl row is gone.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("An owl at night", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("A heron at the pond", substring = true).assertExists()
        // Only the heron entry is left, so the first open button is its own.
        tap(str(R.string.my_entries_open))
        assertEquals(heron, opened)
    }

    @Test
    fun deletingFromMyEntriesAfterConfirmingRemovesTheEntryEverywhere() {
        val id = add(values("A heron at the pond"))
        show { MyEntriesRoute(container, onBack = {}, onEntrySelected = {}, onEdit = {}) }
        tap(str(R.string.my_entries_delete))
        tap(hasContentDescription(str(R.string.my_entries_confirm_delete_description)))
        waitFor(hasText(str(R.string.my_entries_empty_title)))
        assertEquals(null, runBlocking { container.entryRepository.get(id) })
        // The deleted entry is also gone from the analysis feed.
        assertTrue(runBlocking { container.entryRepository.observeAllForAnalysis().first() }.isEmpty())
    }

    @Test
    fun entryDetailShowsItsCardsAndRetriesTheCloudAnalysis() {
        val id = add(values("a violin melody at dusk"))
        runBlocking {
            // Waits up to 30 seconds for the new entry's semantic analysis to complete, then
            // changes its matching event before the screen opens.
            withTimeout(30_000) { container.semanticAnalysisRepository.observeEntry(id).first { it?.status == SemanticAnalysisStatus.COMPLETE } }
            container.entryRepository.update(UpdateEntryCommand(id, values("a violin melody at dusk").copy(matchingEvent = "a violin poster on the bus")))
        }
        show { EntryDetailRoute(container, id, onBack = {}) }
        waitFor(hasText("a violin melody at dusk"))
        waitFor(hasText(str(R.string.everyday_context_title)))
        tap(str(R.string.semantic_insights_rerun))
        waitFor(hasText(str(R.string.semantic_insights_complete)))
    }

    @Test
    fun dreamDetailUsesTheDreamLayoutAndOffersDreamAnalysis() {
        // The "dream" tag with notes gives the dream layout: a reflection card appears and the
        // semantic insights card does not.
        val id = add(values("Flight", tags = listOf("dream"), notes = "I was flying over the sea"))
        var analysed: String? = null
        show { EntryDetailRoute(container, id, onBack = {}, onDreamAnalysis = { analysed = it }) }
        waitFor(hasText("I was flying over the sea"))
        compose.onNodeWithText(str(R.string.dream_journal_reflection_title)).assertExists()
        assertTrue(compose.onAllNodesWithText(str(R.string.semantic_insights_title)).fetchSemanticsNodes().isEmpty())
        tap(str(R.string.dream_analysis_action))
        assertEquals(id, analysed)
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    fun timelineGroupsEntriesByDateNewestFirstWithEmptyStateAndSearch() {
        var added = false
        var searched = false
        var selected: String? = null
        show { TimelineRoute(container, onAdd = { added = true }, onSearch = { searched = true }, onEntrySelected = { selected = it }) }
        // The new-entry action must work while the timeline has no entries.
        tap(str(R.string.navigation_new_entry))
        assertTrue(added)

        // The entries are added after the screen is shown, so they appear only because the
        // timeline observes the store.
        add(values("An owl at night", date = today.minusDays(3)))
        val heron = add(values("A heron at the pond"))
        val newer = formatEntryDate(app, today)
        val older = formatEntryDate(app, today.minusDays(3))
        waitFor(hasText(older))
        val top = { date: String -> compose.onNodeWithText(date).getUnclippedBoundsInRoot().top }
        // A smaller top means the header is higher, so the newer date is shown above the older
        // one.
        assertTrue(top(newer) < top(older))
        tap(str(R.string.dream_journal_search))
        assertTrue(searched)
        tap(hasText("A heron at the pond", substring = true))
        assertEquals(heron, selected)
    }

    @Test
    fun statsShowCountsChartsAndTheExactGapCard() {
        // The custom three-minute gap gives the exact-gap coverage card data.
        add(values("A heron", tags = listOf("birds"), significance = 4, gap = TimeGap(TimeGapCategory.Custom, Duration.ofMinutes(3))))
        add(values("An owl", date = today.minusDays(30), tags = listOf("birds", "night"), significance = 2))
        var explored = false
        show { StatsRoute(container, onDreamPatterns = { explored = true }) }
        // The total is 2; this week counts 1, because the other entry is 30 days old; the average
        // significance is (4 + 2) / 2 = 3.0.
        waitFor(hasText("2") and hasAnySibling(hasText(str(R.string.metric_total_entries))))
        compose.onNode(hasText("1") and hasAnySibling(hasText(str(R.string.metric_this_week)))).assertExists()
        compose.onNode(hasText(str(R.string.stats_average_significance_value, 3.0))).assertExists()
        // Each chart and card heading must appear.
        listOf(
            R.string.stats_common_tags, R.string.stats_significance_distribution, R.string.stats_time_of_day,
            R.string.stats_day_of_week, R.string.stats_types, R.string.stats_witnesses, R.string.stats_time_gaps,
            R.string.stats_exact_gap_coverage,
        ).forEach { waitFor(hasText(str(it))) }
        // The explore action must invoke onDreamPatterns.
        tap(str(R.string.redesign_explore_patterns))
        assertTrue(explored)
    }
}
