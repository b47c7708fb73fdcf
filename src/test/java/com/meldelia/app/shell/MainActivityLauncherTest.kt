package com.meldelia.app.shell

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: MeldeliaApplication (from the manifest) and MainActivity under Robolectric, and prints what the
 * screen shows (the Compose semantics tree). `-Dmeldelia.route=ROUTE` opens another destination, e.g. `more`,
 * `settings`, `entry/ID` (the routes of MeldeliaDestination).
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityLauncherTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun printScreen() {
        launchMain(System.getProperty("meldelia.route")?.takeIf { it.isNotBlank() })
        // Waits until the screen stops changing (data loads off the main thread), at most 15 s.
        var last = ""
        var shown = compose.onRoot().printToString()
        val end = System.currentTimeMillis() + 15_000
        while (shown != last && System.currentTimeMillis() < end) {
            last = shown
            Thread.sleep(300)
            compose.waitForIdle()
            shown = compose.onRoot().printToString()
        }
        println(shown)
    }
}
