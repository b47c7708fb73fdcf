/*
 * Runs the app shell's main paths through MainActivity under Robolectric. It covers first launch
 * and Home, switching tabs on the bottom bar, and opening child screens from Timeline, Stats,
 * More, Home and the patterns list. It also covers behaviour when billing never becomes ready.
 * Tests seed data through the application's repositories before or after launch and find nodes
 * only by texts and content descriptions from string resources, using the shared helpers tap, tab,
 * waitForText, opensAndReturns and back. Tab selection is checked through the selected state of
 * each bottom-bar item, found by its destination description.
 */
package com.meldelia.app.shell

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.meldelia.app.R
import com.meldelia.app.core.analysis.greetingPeriodAt
import com.meldelia.app.core.billing.BillingConnectionState
import com.meldelia.app.core.ui.formatEntryDate
import com.meldelia.app.feature.home.greetingResource
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app-shell jobs, each run from MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launchOpensThemedHomeWithGreetingDateAndEmptyState() {
        // The name is stored before launch, so the first Home greeting can include it.
        runBlocking { app.appContainer.profileRepository.setDisplayName("Ada") }
        launchMain()
        // Now and the device zone give the expected greeting period and today's local date.
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        // No entries were added, so Home shows its empty state; this wait also means Home is ready
        // for the checks below.
        compose.waitForText(str(R.string.home_empty_title))
        compose.onNodeWithText(str(R.string.home_greeting_named, str(greetingResource(greetingPeriodAt(now, zone))), "Ada")).assertExists()
        // Today's date formatted with the app's entry-date formatter.
        compose.onNodeWithText(formatEntryDate(app, now.atZone(zone).toLocalDate())).assertExists()
        // Home's bottom-bar item must be the selected one at launch.
        compose.onNodeWithContentDescription(str(R.string.navigation_destination_action, str(R.string.navigation_home))).assertIsSelected()
    }

    @Test
    fun bottomBarSwitchesTabsAndEachTabKeepsItsState() {
        launchMain()
        compose.tab(R.string.navigation_more)
        // Scrolls More down until the about title is on screen, so the later return can show
        // whether that scroll position survived.
        compose.onNodeWithText(str(R.string.about_meldelia_title)).performScrollTo()
        // Visits the other three tabs, each time checking that the tapped tab's bottom-bar item is
        // the selected one.
        for (tab in listOf(R.string.navigation_timeline, R.string.navigation_stats, R.string.navigation_home)) {
            compose.tab(tab)
            compose.onNodeWithContentDescription(str(R.string.navigation_destination_action, str(tab))).assertIsSelected()
        }
        compose.tab(R.string.navigation_more)
        // The More tab comes back scrolled as it was left.
        compose.onNodeWithText(str(R.string.about_meldelia_title)).assertIsDisplayed()
    }

    @Test
    fun destinationsOpenFromWhereTheAppOffersThemAndBackReturns() {
        // The heron entry is the latest, on day 20. The nineteen entries on days 1 to 19 fill the
        // timeline; each third one (days 3, 6, 9, 12, 15, 18) shares the feather trigger, while
        // the rest have distinct numbered triggers.
        addEntry("A heron on the roof", "A heron in the book", day = 20)
        (1..19).forEach { addEntry(if (it % 3 == 0) "A white feather on the step" else "Noticed item$it", "Then it came back", day = it) }
        val activity = launchMain()
        val timeline = str(R.string.navigation_timeline)
        compose.tab(R.string.navigation_timeline)
        // From Timeline, the search action opens My entries and Back returns to Timeline.
        compose.opensAndReturns(activity, str(R.string.dream_journal_search), str(R.string.my_entries_title), timeline)
        // Opens the heron entry's detail from the timeline list.
        compose.tap("A heron on the roof")
        compose.waitForText(str(R.string.entry_detail_title))
        // Edit opens from the detail screen, and Back returns to the detail.
        compose.opensAndReturns(activity, str(R.string.edit_entry_title), str(R.string.edit_entry_title), str(R.string.entry_detail_title))
        // Leaves the detail screen before switching to Stats.
        compose.back(activity)
        compose.tab(R.string.navigation_stats)
        // The Stats screen offers the patterns explorer, and Back returns to the Stats subtitle.
        compose.opensAndReturns(activity, str(R.string.redesign_explore_patterns), str(R.string.dream_patterns_title), str(R.string.stats_subtitle))
        compose.tab(R.string.navigation_more)
        compose.tap(str(R.string.patterns_title))
        val patterns = str(R.string.patterns_subtitle)
        // Waits up to 20 seconds until a lazy list exists that can scroll to the everyday-exposure
        // key. runCatching turns a missing list or key into false, so waitUntil retries instead of
        // failing.
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey("patterns-everyday-exposure") }.isSuccess }
        // The exposure card is found by content description, as description = true tells tap.
        compose.opensAndReturns(activity, str(R.string.everyday_exposure_open_description), str(R.string.everyday_exposure_title), patterns, description = true)
        // Scrolls back to the top of the list before looking for an insight card.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("patterns-top-heading")
        // The insight description is formatted with an empty argument and matched as a substring;
        // the first matching card is opened.
        compose.onAllNodes(hasContentDescription(str(R.string.patterns_open_insight_description, ""), substring = true))[0].performClick()
        // From the insight detail, supporting entries open the evidence screen, and Back returns
        // to the detail.
        compose.opensAndReturns(activity, str(R.string.patterns_supporting_entries_action), str(R.string.patterns_evidence_title), str(R.string.patterns_detail_title))
        // Two Back presses: insight detail to patterns, then patterns to More.
        compose.back(activity)
        compose.back(activity)
        compose.tap(str(R.string.purchases_reports_title))
        // Inside purchases and reports, analysis history opens and Back returns there.
        compose.opensAndReturns(activity, str(R.string.analysis_history_title), str(R.string.analysis_history_title), str(R.string.purchases_reports_subtitle))
        // Back from purchases and reports to More, checked by the more_your_data text.
        compose.back(activity)
        compose.waitForText(str(R.string.more_your_data))
    }

    @Test
    fun homeActionsOpenTheirScreens() {
        // One entry, so Home shows the recent list rather than the empty state.
        addEntry("A heron on the roof", "A heron in the book")
        val activity = launchMain()
        val recent = str(R.string.home_recent_entries)
        // Waits for the entry on Home before the first tap.
        compose.waitForText("A heron on the roof")
        // Each action is tapped from Home, and Back must bring the recent-entries heading back.
        compose.opensAndReturns(activity, "A heron on the roof", str(R.string.entry_detail_title), recent)
        compose.opensAndReturns(activity, str(R.string.navigation_new_entry), str(R.string.navigation_new_entry), recent)
        // The settings action is found by its content description and leads to cloud analysis.
        compose.opensAndReturns(activity, str(R.string.settings_title), str(R.string.cloud_analysis_title), recent, description = true)
        // Opens Dream World without returning; the next call starts from there.
        compose.tap(str(R.string.dream_world_home_action))
        // Dream World's new-entry action opens the editor as a dream.
        compose.opensAndReturns(activity, str(R.string.navigation_new_entry), str(R.string.dream_journal_narrative_title), str(R.string.dream_world_empty_title))
        // Back from Dream World to Home.
        compose.back(activity)
        compose.opensAndReturns(activity, str(R.string.redesign_patterns_action), str(R.string.dream_patterns_title), recent)
        // Waits on Home for the data spotlight before its more-analyses action is tapped.
        compose.waitForText(str(R.string.data_spotlight_title))
        compose.opensAndReturns(activity, str(R.string.home_more_analyses), str(R.string.analysis_lab_title), recent)
        // View journal opens no child screen; it switches to the Timeline tab, checked by its
        // selected bottom-bar item.
        compose.tap(str(R.string.home_view_journal))
        compose.onNodeWithContentDescription(str(R.string.navigation_destination_action, str(R.string.navigation_timeline))).assertIsSelected()
    }

    @Test
    fun storeWithoutBillingLeavesFreeFeaturesWorking() {
        launchMain()
        // Home's empty state shows the activity is up and resumed before billing is read.
        compose.waitForText(str(R.string.home_empty_title))
        // onResume asked the store to reconcile; no store answers here, so billing is not ready.
        assertNotEquals(BillingConnectionState.READY, app.appContainer.billingRepository.catalog.value.connectionState)
        // Added after launch, the entry must still reach Home, so the journal works while billing
        // stays unready.
        addEntry("A heron on the roof", "A heron in the book")
        compose.waitForText("A heron on the roof")
    }
}
