/*
 * Shared helpers for the shell tests. They give access to the running application and its strings,
 * start MainActivity (optionally at a destination route), seed entries and build archive entries.
 * They also provide Compose steps that wait, tap, switch tabs and press Back. Every wait gives up
 * after 20 seconds. tab builds on tap, and opensAndReturns chains tap, two waits and back, so a
 * child screen is left through the activity's back dispatcher.
 */
package com.meldelia.app.shell

import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.meldelia.app.MainActivity
import com.meldelia.app.MeldeliaApplication
import com.meldelia.app.navigation.MeldeliaDestination
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.SynchronicityEntry
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/**
 * Read anew on each use from the Robolectric application context; the cast fails unless the test
 * application is a MeldeliaApplication.
 */
internal val app: MeldeliaApplication get() = ApplicationProvider.getApplicationContext()

/**
 * Resolves a string resource, filling its format arguments in order; the tests build every text
 * they look for this way.
 */
internal fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

/**
 * Starts MainActivity as the launcher does. A [route] (a MeldeliaDestination route with its arguments filled in, e.g.
 * `settings` or `entry-detail/ID`) opens that destination the way a notification's link into the app does.
 */
internal fun launchMain(route: String? = null): MainActivity {
    val intent = Intent(app, MainActivity::class.java)
    if (route != null) {
        // Each nested class of MeldeliaDestination that is an object (it has a static INSTANCE
        // field) gives its route pattern. The first pattern matchRoute accepts is used together
        // with its arguments, and no match throws.
        val (pattern, args) = MeldeliaDestination::class.java.declaredClasses
            .mapNotNull { (runCatching { it.getDeclaredField("INSTANCE").get(null) }.getOrNull() as? MeldeliaDestination)?.route }
            .firstNotNullOfOrNull { pattern -> matchRoute(pattern, route)?.let { pattern to it } }
            ?: error("No destination has the route $route")
        // These extra names are the ones NavController reads as a deep link from an intent. The id
        // is the hash of the android-app URI that Navigation gives a route destination, so the
        // activity opens at that destination.
        intent.putExtra("android-support-nav:controller:deepLinkIds", intArrayOf(0, "android-app://androidx.navigation/$pattern".hashCode()))
        // Each matched argument goes in as a string extra under its placeholder name.
        intent.putExtra("android-support-nav:controller:deepLinkExtras", Bundle().apply { args.forEach { (k, v) -> putString(k, v) } })
    }
    // setup() runs create, start and resume and makes the activity visible, so Compose content
    // exists on return.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** The arguments of [route] when it fits [pattern] (`a/{x}` or `a?x={x}`), else null. */
private fun matchRoute(pattern: String, route: String): Map<String, String>? {
    // Placeholder names in the order they appear, e.g. [id] for entry-detail/{id}.
    val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    // Path and query are built separately. The path is quoted literally, with each placeholder
    // swapped for a capture of one or more characters other than /, ? and &. The query part, if
    // the pattern has one, becomes an optional group whose captures may be empty.
    val regex = pattern.split('?').let { parts ->
        Regex.escape(parts[0]).replace(Regex("\\{\\w+}"), "\\\\E([^/?&]+)\\\\Q") +
            (parts.getOrNull(1)?.let { "(?:\\?" + Regex.escape(it).replace(Regex("\\{\\w+}"), "\\\\E([^/?&]*)\\\\Q") + ")?" } ?: "")
    }
    // The whole route must match. For example, entry-detail/42 against entry-detail/{id} gives
    // {id=42}, settings against settings gives an empty map, and a route of another shape gives
    // null.
    val match = Regex(regex).matchEntire(route) ?: return null
    // Names pair with captures by position. Empty captures, such as a query value left out, are
    // dropped, so that argument is not passed.
    return names.zip(match.groupValues.drop(1)).filter { it.second.isNotEmpty() }.toMap()
}

/**
 * Creates the entry through the repository in a fixed year and month at noon UTC and returns the
 * id create gives back. day must be a valid day of that month, or LocalDate.of throws.
 */
internal fun addEntry(trigger: String, matching: String, day: Int = 2): String = runBlocking {
    app.appContainer.entryRepository.create(
        CreateEntryCommand(
            EntryValues(
                eventDate = LocalDate.of(2026, 3, day), eventTime = LocalTime.NOON, eventZoneId = "UTC",
                triggerEvent = trigger, matchingEvent = matching, timeGap = TimeGap(TimeGapCategory.SeveralMinutes),
                type = SynchronicityType.Word, matchingType = SynchronicityType.Word, source = SynchronicitySource.Book,
                tags = emptyList(), significance = 0, notes = null, location = null, people = emptyList(),
            ),
        ),
    )
}

/** An entry as an archive from elsewhere holds it (not yet in this journal). */
internal fun archiveEntry(trigger: String, significance: Int = 3): SynchronicityEntry {
    // The instant and zone are fixed, but the id is a fresh random UUID on each call, so the
    // journal does not hold it yet.
    val at = Instant.parse("2026-02-01T10:15:30Z")
    return SynchronicityEntry(
        id = UUID.randomUUID().toString(), eventAt = at, eventZoneId = "Europe/Paris", createdAt = at, modifiedAt = at,
        triggerEvent = trigger, matchingEvent = "$trigger again", timeGap = TimeGap(TimeGapCategory.SeveralMinutes),
        type = SynchronicityType.Word, matchingType = SynchronicityType.Thought, source = SynchronicitySource.Book,
        tags = listOf("birds"), significance = significance, notes = "noted", location = null, people = listOf("Ann"),
    )
}

/**
 * Passes once any node's text matches exactly; after 20 seconds waitUntil throws and the test
 * fails.
 */
internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.tap(text: String, description: Boolean = false) {
    // Waits for a matching node first, since [0] on an empty result fails at once.
    waitUntil(20_000) {
        (if (description) onAllNodesWithContentDescription(text) else onAllNodesWithText(text)).fetchSemanticsNodes().isNotEmpty()
    }
    val node = (if (description) onAllNodesWithContentDescription(text) else onAllNodesWithText(text))[0]
    // Scrolling fails for nodes outside a scrollable container; that failure is ignored and the
    // click goes ahead.
    runCatching { node.performScrollTo() }
    node.performClick()
    // Waits for idle after the click, so the next step sees the screen the click led to.
    waitForIdle()
}

/**
 * Bottom-bar items are found by their destination-action description built from the tab's label.
 */
internal fun ComposeTestRule.tab(label: Int) = tap(str(com.meldelia.app.R.string.navigation_destination_action, str(label)), description = true)

/** Taps [label], expects a child screen (it offers Back) showing [title], goes back and expects [origin]. */
internal fun ComposeTestRule.opensAndReturns(activity: MainActivity, label: String, title: String, origin: String, description: Boolean = false) {
    tap(label, description)
    waitForText(title)
    // A Back button shows the title belongs to a child screen and not to the origin.
    waitUntil(20_000) { onAllNodesWithContentDescription(str(com.meldelia.app.R.string.back_description)).fetchSemanticsNodes().isNotEmpty() }
    // System Back, after which the origin screen's text must return.
    back(activity)
    waitForText(origin)
}

internal fun ComposeTestRule.back(activity: MainActivity) {
    // Runs on the UI thread once Compose is idle, then waits again so the popped screen has
    // recomposed.
    runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}
