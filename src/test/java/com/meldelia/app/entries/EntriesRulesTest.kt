/*
 * Drives the new-entry editor's view model through its actions and checks the Stats dashboard, all
 * on the app container that MeldeliaApplication builds under Robolectric. Each test makes its own
 * view model with editor() and reads the result from uiState after each action. The dashboard test
 * first writes seven entries through the container's repository. It then analyzes the first
 * emission of all entries and turns that result into a dashboard.
 */
package com.meldelia.app.entries

import androidx.test.core.app.ApplicationProvider
import com.meldelia.app.MeldeliaApplication
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.validation.EntryField
import com.meldelia.app.core.validation.ValidationCode
import com.meldelia.app.feature.entry.CustomDurationError
import com.meldelia.app.feature.entry.CustomDurationUnit
import com.meldelia.app.feature.entry.NewEntryAction
import com.meldelia.app.feature.entry.NewEntryViewModel
import com.meldelia.app.feature.stats.toDashboard
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor's list, time-gap and dream validation rules, and the Stats bucketing. */
@RunWith(RobolectricTestRunner::class)
class EntriesRulesTest {
    /**
     * Taken from the running application, so the repository, validator and analyzer are the
     * instances the app itself wires.
     */
    private val container = ApplicationProvider.getApplicationContext<MeldeliaApplication>().appContainer

    /**
     * The locale is passed as a supplier fixed to US, so the decimal parsing checked below does
     * not follow the machine's locale.
     */
    private fun editor(createDream: Boolean = false) = NewEntryViewModel(
        container.entryRepository, container.validator, container.entryDraftFactory, { Locale.US }, createDream = createDream,
    )

    @Test
    fun commasCommitTagsAndCancellingACustomGapRestoresThePreset() {
        val vm = editor()
        vm.onAction(NewEntryAction.TagInputChanged("a, b, c"))
        // Each comma commits the text before it as a tag, so "a" and "b" become tags. The text
        // after the last comma, " c", stays in the input with its leading space.
        assertEquals(listOf("a", "b") to " c", vm.uiState.value.values.tags to vm.uiState.value.tagInput)

        // A preset is chosen before Custom, which gives the cancel step at the end a value to
        // restore.
        vm.onAction(NewEntryAction.TimeGapSelected(TimeGapCategory.SeveralMinutes))
        vm.onAction(NewEntryAction.TimeGapSelected(TimeGapCategory.Custom))
        vm.onAction(NewEntryAction.CustomDurationChanged("1,5"))
        vm.onAction(NewEntryAction.ConfirmCustomDuration)
        // Under the US locale a comma is not a decimal separator, so "1,5" is rejected instead of
        // read as a number.
        assertEquals(CustomDurationError.InvalidNumber, vm.uiState.value.customDurationError)
        vm.onAction(NewEntryAction.CustomDurationChanged("1.5"))
        vm.onAction(NewEntryAction.CustomDurationUnitChanged(CustomDurationUnit.Minutes))
        vm.onAction(NewEntryAction.ConfirmCustomDuration)
        // 1.5 in minutes gives 1.5 × 60 = 90 seconds.
        assertEquals(TimeGap(TimeGapCategory.Custom, Duration.ofSeconds(90)), vm.uiState.value.values.timeGap)
        vm.onAction(NewEntryAction.CancelCustomDuration)
        // Cancelling drops the confirmed custom gap and restores SeveralMinutes, the preset chosen
        // before Custom.
        assertEquals(TimeGap(TimeGapCategory.SeveralMinutes), vm.uiState.value.values.timeGap)
    }

    @Test
    fun aDreamWithoutNarrativeAsksForTheNarrativeAndKeepsItsDreamTag() {
        val vm = editor(createDream = true)
        // A dream editor starts with the "dream" tag, and removing it has no effect, as the
        // assertion after Save shows.
        vm.onAction(NewEntryAction.RemoveTag("dream"))
        vm.onAction(NewEntryAction.Save)
        // Saving with no notes gives exactly one issue, Notes Required; no other field is flagged.
        assertEquals(mapOf(EntryField.Notes to ValidationCode.Required), vm.uiState.value.validationIssues)
        assertEquals(listOf("dream"), vm.uiState.value.values.tags)
    }

    @Test
    fun dashboardDropsTheDreamTagAndFoldsCustomTypesBeyondFiveIntoOther() {
        (1..7).forEach { n ->
            val values = EntryValues(
                LocalDate.of(2026, 3, n), LocalTime.NOON, "UTC", "trigger $n", "matching $n", TimeGap(TimeGapCategory.Unspecified),
                SynchronicityType.Other, SynchronicityType.Word, SynchronicitySource.Book, listOf("dream", "tag$n", "common"),
                0, null, null, emptyList(), triggerCustomType = "custom $n",
            )
            // create is a suspend function, so each insert blocks the test thread until it is
            // stored.
            runBlocking { container.entryRepository.create(CreateEntryCommand(values)) }
        }
        val dashboard = runBlocking { container.analyzer.analyze(container.entryRepository.observeAllForAnalysis().first()) }
            .toDashboard(emptySet())

        // There are eight non-dream keys (common plus tag1..tag7), but the chart keeps only five
        // items.
        assertEquals(5, dashboard.tagChart.items.size)
        // "common" is on all seven entries, so it leads with 7.0.
        assertEquals("common" to 7.0, dashboard.tagChart.items.first().let { it.key to it.value })
        assertEquals(false, dashboard.tagChart.items.any { it.key == "dream" })
        val other = dashboard.typeChart.segments.single { it.key == dashboard.typeOtherKey }
        // Seven distinct custom trigger types are stored. Five get their own segment, and the
        // remaining 7 − 5 = 2 entries are folded into the Other segment.
        assertEquals(2.0, other.value, 0.0)
        assertEquals(5, dashboard.typeDisplayNames.size)
        // Every entry has significance 0, and the dashboard reports no average rather than 0.0, so
        // zeros are not counted as ratings.
        assertEquals(null, dashboard.averageSignificance)
    }
}
