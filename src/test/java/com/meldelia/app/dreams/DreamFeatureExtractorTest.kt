/*
 * Runs DreamFeatureExtractor over short narratives and compares the features it reports, in order,
 * to show which sentences its rules count. Negated, hedged, quoted and waking sentences yield
 * nothing.
 */
package com.meldelia.app.dreams

import com.meldelia.app.core.analysis.dreams.DreamFeature
import com.meldelia.app.core.analysis.dreams.DreamFeature.Chased
import com.meldelia.app.core.analysis.dreams.DreamFeature.Falling
import com.meldelia.app.core.analysis.dreams.DreamFeature.Fear
import com.meldelia.app.core.analysis.dreams.DreamFeatureExtractor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DreamFeatureExtractorTest {
    /**
     * extract suspends, so runBlocking waits for it; only each result's feature is kept, in the
     * order returned.
     */
    private fun features(narrative: String): List<DreamFeature> =
        runBlocking { DreamFeatureExtractor().extract(narrative) }.map { it.feature }

    @Test
    fun rulesSkipNegatedUncertainQuotedAndWakingText() {
        assertEquals(listOf(Chased, Fear), features("In the dream I was being chased. I was afraid."))
        assertEquals(emptyList<DreamFeature>(), features("The dog was not chasing me."))
        assertEquals(emptyList<DreamFeature>(), features("Maybe I was falling."))
        assertEquals(emptyList<DreamFeature>(), features("She said \"I was afraid\"."))
        // "fell" in this waking sentence does not produce Falling.
        assertEquals(emptyList<DreamFeature>(), features("I fell asleep."))
        // Waking text is left out until a dream cue brings the narrative back.
        assertEquals(listOf(Falling), features("I woke up. I was flying. Then in the dream I fell."))
    }
}
