/*
 * Stores three dreams in an in-memory database and checks DreamPatternsViewModel's pattern counts,
 * per-dream findings with evidence, similar dreams, and user corrections. A decision is saved and
 * the snapshot recomputed afterwards, so each step waits on the state before asserting.
 */
package com.meldelia.app.dreams

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import com.meldelia.app.core.analysis.dreams.DreamAnalysisEngine
import com.meldelia.app.core.analysis.dreams.DreamDecision
import com.meldelia.app.core.analysis.dreams.DreamFeature
import com.meldelia.app.data.dreams.RoomDreamAnalysisRepository
import com.meldelia.app.data.dreams.RoomDreamEntryRepository
import com.meldelia.app.feature.dreams.DreamPatternsViewModel
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DreamPatternsTest {
    @Test
    fun patternsFindingsCorrectionsAndSimilarDreams() {
        val store = DreamTestStore()
        // Forest and Dog share Chased and Fear, while Sea shares neither, so each of the first two
        // is the other's only similar dream.
        val forest = store.dream("Forest", "In the dream I was being chased through a forest. I was afraid.", 1)
        val dog = store.dream("Dog", "I dreamed I was being chased by a dog. I was afraid and I fell.", 2)
        store.dream("Sea", "I was flying over the sea. I felt happy.", 3)
        val engine = DreamAnalysisEngine(Dispatchers.Default)
        val viewModel = DreamPatternsViewModel(
            RoomDreamAnalysisRepository(store.database, RoomDreamEntryRepository(store.entries), engine),
            engine,
            SavedStateHandle(mapOf("dreamEntryId" to dog)),
        )
        var state = awaitValue({ viewModel.uiState.value }) { !it.isLoading }
        // Chased and Fear come from Forest and Dog (2 each), Flying and Joy from Sea, and Falling
        // from Dog alone.
        assertEquals(
            listOf(DreamFeature.Chased to 2, DreamFeature.Fear to 2, DreamFeature.Flying to 1, DreamFeature.Falling to 1, DreamFeature.Joy to 1),
            state.snapshot!!.patterns.map { it.feature to it.count },
        )
        val findings = state.snapshot!!.dreams.single { it.entry.id == dog }.findings
        assertEquals(listOf(DreamFeature.Chased, DreamFeature.Falling, DreamFeature.Fear), findings.map { it.feature })
        // The first finding's evidence is the exact phrase cut from the narrative.
        assertEquals("I was being chased", findings.first().evidence.single().excerpt)
        assertEquals(listOf(forest), state.similarDreams.map { it.entryId })

        // Waits until no save is pending, then reads the stored decision on Dog's Falling finding.
        fun fallingDecision() = awaitValue({ viewModel.uiState.value }) { !it.isSaving }
            .snapshot!!.dreams.single { it.entry.id == dog }.findings.single { it.feature == DreamFeature.Falling }.decision
        // Dog is the only dream with Falling, so excluding it removes the pattern; clearing the
        // decision with null brings it back.
        viewModel.setDecision(DreamFeature.Falling, DreamDecision.Exclude)
        state = awaitValue({ viewModel.uiState.value }) { s -> s.snapshot!!.patterns.none { it.feature == DreamFeature.Falling } }
        assertEquals(DreamDecision.Exclude, fallingDecision())
        viewModel.setDecision(DreamFeature.Falling, null)
        awaitValue({ viewModel.uiState.value }) { s -> s.snapshot!!.patterns.any { it.feature == DreamFeature.Falling } }
        assertEquals(null, fallingDecision())
        // Selecting Forest recomputes the similar dreams for the new selection.
        viewModel.selectDream(forest)
        awaitValue({ viewModel.uiState.value.similarDreams.map { it.entryId } }) { it == listOf(dog) }
    }
}
