/*
 * Renders DreamWorldScreen in a Robolectric activity, fed by a DreamWorldViewModel built over two
 * stored dreams. Once the state is Content, the test checks the dream count, then clicks Browse
 * and a node's row and confirms its detail appears. The node is found through the same label, kind
 * and frequency text the screen shows, so the test follows the screen's text format.
 */
package com.meldelia.app.dreams

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.meldelia.app.core.analysis.dreams.DreamAnalysisEngine
import com.meldelia.app.core.analysis.dreamworld.DreamWorldEngine
import com.meldelia.app.core.analysis.dreamworld.DreamWorldLayoutEngine
import com.meldelia.app.feature.dreamworld.DreamWorldScreen
import com.meldelia.app.feature.dreamworld.DreamWorldUiState
import com.meldelia.app.feature.dreamworld.DreamWorldViewModel
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DreamWorldTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun mapIsBuiltFromDreamsAndBrowsingANodeOpensItsDetail() {
        val store = DreamTestStore()
        store.dream("Forest", "In the dream I was being chased through a forest. I was afraid.", 1)
        store.dream("Dog", "I dreamed I was being chased by a dog. I was afraid.", 2)
        // The view model reads entries from the repository; DreamWorldEngine builds the map from
        // DreamAnalysisEngine's results, and DreamWorldLayoutEngine positions it.
        val viewModel = DreamWorldViewModel(store.entries, DreamWorldEngine(DreamAnalysisEngine(Dispatchers.Default)), DreamWorldLayoutEngine())
        // The map sees a started (not resumed) owner, so its per-vsync redraw loop stays off and the UI can idle.
        val started = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.STARTED }
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CompositionLocalProvider(LocalLifecycleOwner provides started) {
                // collectAsState recomposes the screen on every uiState change; the callbacks not
                // under test do nothing.
                DreamWorldScreen(viewModel.uiState.collectAsState().value, onBack = {}, onRetry = viewModel::retry, onNewDream = {})
            }
        }
        // awaitValue idles the main looper, so both the view model's load and composition
        // progress; the cast follows from the condition.
        val content = awaitValue({ viewModel.uiState.value }) { it is DreamWorldUiState.Content } as DreamWorldUiState.Content
        assertEquals(2, content.snapshot.dreamCount)
        // Any node will do; only its label, kind and frequency are needed to find its row and
        // detail.
        val node = content.payload.nodes.first()
        compose.onNodeWithText("Browse").performClick()
        // This text must match the row's text exactly, including separators.
        compose.onNodeWithText("${node.label}, ${node.kind}, appearances: ${node.frequency}").performClick()
        compose.onNodeWithText("Appearances: ${node.frequency}").assertExists()
    }
}
