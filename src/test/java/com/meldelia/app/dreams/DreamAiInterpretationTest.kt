/*
 * Runs a dream's AI interpretation end to end through DreamPatternsViewModel over an in-memory
 * Room store. A DreamAiTextClient object records the prompt it receives and returns one fixed JSON
 * reply, so the test can check both what was sent and how the reply appears in the UI state. The
 * steps must run in order: wait for both loads, prepare the preview, opt in to the reflection,
 * confirm, then save. A second view model built by open() over the same store then shows that the
 * saved interpretation is restored.
 */
package com.meldelia.app.dreams

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import com.meldelia.app.core.analysis.dreams.DreamAnalysisEngine
import com.meldelia.app.data.dreams.DreamAiTextClient
import com.meldelia.app.data.dreams.GeminiDreamAnalysisProvider
import com.meldelia.app.data.dreams.RoomDreamAnalysisRepository
import com.meldelia.app.data.dreams.RoomDreamEntryRepository
import com.meldelia.app.data.dreams.RoomDreamInterpretationRepository
import com.meldelia.app.feature.dreams.DreamInterpretationAction
import com.meldelia.app.feature.dreams.DreamPatternsViewModel
import java.time.Clock
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DreamAiInterpretationTest {
    @Test
    fun previewSendSaveAndReopen() {
        val store = DreamTestStore()
        val narrative = "In the dream I was being chased through a forest. I was afraid."
        val id = store.dream("Forest", narrative, 1, reflection = "I felt tired all day.")
        // Holds the last prompt passed to generate; it stays null if confirmAiAnalysis never
        // reaches the client, and the non-null assertion below then fails.
        var sent: String? = null
        // The Gemini stand-in: answers every prompt with this flat interpretation.
        val gemini = object : DreamAiTextClient {
            override suspend fun generate(prompt: String): String {
                sent = prompt
                // Both evidence strings occur word for word in the narrative, which the response
                // parser requires before it accepts a finding.
                return """{"summary":"A chase dream.","themes":[{"label":"Pursuit","evidence":"I was being chased"}],""" +
                    """"emotions":[{"label":"Fear","evidence":"I was afraid"}],"reflectionQuestions":["What felt close behind you?"]}"""
            }
        }
        val engine = DreamAnalysisEngine(Dispatchers.Default)
        val analyses = RoomDreamAnalysisRepository(store.database, RoomDreamEntryRepository(store.entries), engine)
        val journal = RoomDreamInterpretationRepository(store.database, store.entries, Clock.systemUTC())
        // Each call builds a fresh view model that shares the database, repositories and engine,
        // with the entry id passed under "dreamEntryId"; calling it after saving acts as reopening
        // the screen.
        fun open() = DreamPatternsViewModel(analyses, engine, SavedStateHandle(mapOf("dreamEntryId" to id)), GeminiDreamAnalysisProvider(gemini), journal)

        val viewModel = open()
        awaitValue({ viewModel.uiState.value }) { !it.isLoading && !it.interpretation.isLoading }
        viewModel.prepareAiAnalysis()
        val preview = viewModel.uiState.value.aiPreview!!
        assertEquals(narrative, preview.narrative)
        // The reflection stays out of the preview until setAiIncludeReflection(true); the prompt
        // check further down proves it was sent after opting in.
        assertNull(preview.wakingReflection)
        assertTrue(viewModel.uiState.value.aiCanIncludeReflection)
        viewModel.setAiIncludeReflection(true)
        viewModel.confirmAiAnalysis()
        val state = awaitValue({ viewModel.uiState.value }) { it.aiResult != null && !it.isAnalyzingAi }
        assertEquals("A chase dream.", state.aiResult!!.summary)
        assertEquals(listOf("Pursuit"), state.aiResult!!.themes.map { it.label })
        assertTrue(sent!!.contains("I felt tired all day."))
        // Selecting the open dream again keeps its interpretation on screen.
        viewModel.selectDream(id)
        assertEquals("A chase dream.", viewModel.uiState.value.aiResult?.summary)

        viewModel.interpretationAction(DreamInterpretationAction.SaveAnalysis)
        // Opening the second view model before the save is written would race its load, so the
        // test waits for analysisSaved with isSaving false.
        awaitValue({ viewModel.uiState.value }) { it.interpretation.analysisSaved && !it.interpretation.isSaving }
        val reopened = open()
        val restored = awaitValue({ reopened.uiState.value }) { it.aiResult != null }
        assertEquals("A chase dream.", restored.aiResult!!.summary)
        assertTrue(restored.interpretation.analysisSaved)
    }
}
