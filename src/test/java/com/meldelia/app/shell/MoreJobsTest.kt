/*
 * Drives the More tab of MainActivity under Robolectric. Each test seeds data through the
 * application's repositories, launches the activity, switches to More by its bottom-bar
 * description, then taps and waits on texts built from string resources. Export and import go
 * through the system document picker, which Robolectric records instead of showing. answerPicker
 * takes that recorded request and hands back a file URI under the cache folder as the user's
 * choice. Screens below More are checked with opensAndReturns, which opens a row, expects its
 * title and a Back button, goes back and waits for More again.
 */
package com.meldelia.app.shell

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.meldelia.app.MainActivity
import com.meldelia.app.R
import com.meldelia.app.core.analysis.greetingPeriodAt
import com.meldelia.app.data.archive.EntryArchiveCodec
import com.meldelia.app.feature.home.greetingResource
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The More-tab jobs (export/import, profile, cloud-analysis settings, help), run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MoreJobsTest {
    /**
     * An empty rule starts no activity itself and finds the Compose content of whatever launchMain
     * starts, so every test launches before its first node query.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Launches with no route, so Home opens first, then taps the More tab; the activity is
     * returned for Back presses and picker answers.
     */
    private fun openMore(): MainActivity = launchMain().also { compose.tab(R.string.navigation_more) }

    /** Answers the system's document picker with [file], as the user choosing it there; returns the picker's request. */
    private fun answerPicker(activity: MainActivity, file: File): Intent {
        // Takes the last intent the activity started for a result, so the export or import tap has
        // to come before this call.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the app's handling of the chosen file and the screen's update settle before the
        // caller checks texts.
        compose.waitForIdle()
        return request.intent
    }

    @Test
    fun moreShowsNameRowsDataAndVersionAndEachRowOpensItsScreen() {
        // Stored before launch, so More can show the name on its first showing.
        runBlocking { app.appContainer.profileRepository.setDisplayName("Ada") }
        val activity = openMore()
        val data = str(R.string.more_your_data)
        compose.waitForText("Ada")
        compose.waitForText(data)
        // Checked once, without waiting, because the two waits above already show the More screen
        // is up.
        compose.onNodeWithText(str(R.string.about_meldelia_version, "1.0")).assertExists()
        // Each call taps a row, waits for its screen's title and a Back button, presses Back and
        // waits for the more_your_data text; the five rows are run in turn from the same More
        // screen.
        compose.opensAndReturns(activity, str(R.string.profile_title), str(R.string.profile_name_label), data)
        compose.opensAndReturns(activity, str(R.string.more_my_entries), str(R.string.my_entries_title), data)
        compose.opensAndReturns(activity, str(R.string.dream_patterns_title), str(R.string.dream_patterns_title), data)
        compose.opensAndReturns(activity, str(R.string.patterns_title), str(R.string.patterns_title), data)
        compose.opensAndReturns(activity, str(R.string.purchases_reports_title), str(R.string.purchases_reports_subtitle), data)
        val stats = str(R.string.navigation_stats)
        // The Stats label appears both as the bottom-bar tab and as a row on More. Leaving out the
        // node with the tab's content description keeps the row, which is scrolled into view
        // before the click.
        compose.onAllNodes(hasText(stats) and !hasContentDescription(str(R.string.navigation_destination_action, stats)))[0]
            .performScrollTo().performClick()
        // The Stats subtitle shows the row led to the Stats screen.
        compose.waitForText(str(R.string.stats_subtitle))
    }

    @Test
    fun exportWritesEveryEntryToTheChosenDocument() {
        // Two entries on different days; addEntry returns the id create gives back, and the export
        // is later searched for each of them.
        val ids = listOf(addEntry("A heron on the roof", "A heron in the book"), addEntry("Seven crows", "Seven on the clock", 3))
        val activity = openMore()
        compose.tap(str(R.string.more_export_entries))
        val file = File(app.cacheDir, "export.json")
        val picker = answerPicker(activity, file)
        // The exported message carries the count, so 2 here means both entries went out.
        compose.waitForText(str(R.string.more_exported_entries, 2))
        // The picker's suggested name must be meldelia-entries- followed by a four-two-two digit
        // date and .json.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("meldelia-entries-\\d{4}-\\d{2}-\\d{2}\\.json")))
        val written = file.readText()
        // Only checks that each id occurs somewhere in the written text, not the file's layout.
        assertTrue(ids.all { it in written })
    }

    @Test
    fun importConfirmsCountsThenImportsAndRejectsAnInvalidFile() {
        addEntry("A heron on the roof", "A heron in the book")
        // The one stored entry, read back as the repository gives it, so the archive can hold it
        // unchanged.
        val present = runBlocking { app.appContainer.entryRepository.getAllForAnalysisSnapshot() }
        val archive = File(app.cacheDir, "import.json")
        // The archive holds the stored entry plus one from archiveEntry with a fresh random id:
        // one already in the journal and one new.
        archive.bufferedWriter().use { EntryArchiveCodec().encode(it, Instant.now(), present + archiveEntry("Seven crows")) }
        val activity = openMore()
        compose.tap(str(R.string.more_import_entries))
        answerPicker(activity, archive)
        // Import first asks for confirmation, showing the counts 1 and 1 for that split.
        compose.waitForText(str(R.string.more_import_confirmation_body, 1, 1))
        compose.tap(str(R.string.more_import_archive))
        // After confirming, the result message carries the same 1 and 1.
        compose.waitForText(str(R.string.more_imported_entries, 1, 1))
        // Importing the same archive again: both entries are now present, and the test waits
        // straight for the no-new-entries message with 2.
        compose.tap(str(R.string.more_import_entries))
        answerPicker(activity, archive)
        compose.waitForText(str(R.string.more_no_new_entries, 2))
        // The value of format differs, and the JSON is cut off before its closing brace.
        val invalid = File(app.cacheDir, "invalid.json").apply { writeText("{\"format\": \"something else\"") }
        compose.tap(str(R.string.more_import_entries))
        answerPicker(activity, invalid)
        // The invalid-archive error is expected instead of a confirmation.
        compose.waitForText(str(R.string.more_archive_invalid_error))
    }

    @Test
    fun profileNameIsSavedShownOnMoreAndHomeAndCanBeCleared() {
        openMore()
        compose.tap(str(R.string.profile_title))
        // waitForText below matches whole texts, so finding exactly Ada means the surrounding
        // spaces were dropped before the name was shown.
        compose.onNode(hasSetTextAction()).performTextReplacement(" Ada ")
        compose.tap(str(R.string.profile_save))
        compose.waitForText("Ada")
        compose.tab(R.string.navigation_home)
        // The greeting period for the current moment in the device zone, turned into its string
        // resource and combined with the name through home_greeting_named.
        val greeting = str(greetingResource(greetingPeriodAt(Instant.now(), ZoneId.systemDefault())))
        compose.waitForText(str(R.string.home_greeting_named, greeting, "Ada"))
        compose.tab(R.string.navigation_more)
        compose.tap(str(R.string.profile_title))
        // A name of spaces only must lead to the unnamed label, so blank input clears the stored
        // name.
        compose.onNode(hasSetTextAction()).performTextReplacement("  ")
        compose.tap(str(R.string.profile_save))
        compose.waitForText(str(R.string.profile_unnamed))
    }

    @Test
    fun cloudAnalysisSettingsShowTheProviderStateAndThePrivacyNotes() {
        val activity = openMore()
        compose.tap(str(R.string.more_settings))
        // Expects the configured provider state to appear on the settings screen.
        compose.waitForText(str(R.string.cloud_analysis_configured))
        // The three privacy headings are checked without waiting, since the configured text above
        // already shows the screen.
        listOf(R.string.redesign_analysis_heading, R.string.redesign_export_heading, R.string.redesign_delete_heading)
            .forEach { compose.onNodeWithText(str(it)).assertExists() }
        // System Back through the activity's back dispatcher returns to More.
        compose.back(activity)
        compose.waitForText(str(R.string.more_your_data))
    }

    @Test
    fun helpShowsItsFourSectionsAndBackReturns() {
        val activity = openMore()
        compose.tap(str(R.string.more_help))
        compose.waitForText(str(R.string.help_title))
        // Capture, analysis, export and delete headings, checked once the help title is up.
        listOf(R.string.redesign_capture_heading, R.string.redesign_analysis_heading, R.string.redesign_export_heading, R.string.redesign_delete_heading)
            .forEach { compose.onNodeWithText(str(it)).assertExists() }
        // Unlike the settings test, this goes back through the on-screen Back button, found by its
        // content description.
        compose.tap(str(R.string.back_description), description = true)
        compose.waitForText(str(R.string.more_your_data))
    }
}
