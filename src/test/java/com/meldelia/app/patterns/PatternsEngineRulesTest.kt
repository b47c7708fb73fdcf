/*
 * Runs PatternsAnalysisEngine directly on in-memory entries, with no database. The entry builder
 * spaces events 26 hours apart and derives ids from the index. analyze runs the engine with the
 * Production policy, a fixed clock 120 days after the first event and an Unconfined dispatcher, so
 * it completes inline. The tests cover keyword recurrence, the feature extractor's bigrams and
 * names, the capability levels by entry count, and which relationships the confirmation run picks.
 */
package com.meldelia.app.patterns

import com.meldelia.app.core.analysis.patterns.AnalysisCapability
import com.meldelia.app.core.analysis.patterns.AnalysisEntryFeatureExtractor
import com.meldelia.app.core.analysis.patterns.PatternKind
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisEngine
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.meldelia.app.core.analysis.patterns.PatternsSnapshot
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PatternsEngineRulesTest {
    /**
     * Base instant; every event time and the analysis clock are offsets from it.
     */
    private val start = Instant.parse("2026-01-01T09:00:00Z")

    /**
     * Ids are zero-padded ("e%03d"), so their string order matches the index order. Passing a
     * custom type switches that side's built-in type to Other.
     */
    private fun entry(index: Int, trigger: String, triggerType: String? = null, matchingType: String? = null) =
        SynchronicityEntry(
            id = "e%03d".format(index), eventAt = start.plus(Duration.ofHours(26L * index)), eventZoneId = "UTC",
            createdAt = start, modifiedAt = start, triggerEvent = trigger, matchingEvent = "then it came back",
            timeGap = TimeGap(TimeGapCategory.Unspecified),
            type = if (triggerType == null) SynchronicityType.Word else SynchronicityType.Other,
            matchingType = if (matchingType == null) SynchronicityType.Thought else SynchronicityType.Other,
            source = SynchronicitySource.Book, tags = emptyList(), significance = 3, notes = null, location = null,
            people = emptyList(), triggerCustomType = triggerType, matchingCustomType = matchingType,
        )

    private fun analyze(entries: List<SynchronicityEntry>): PatternsSnapshot = runBlocking {
        val now = start.plus(Duration.ofDays(120))
        PatternsAnalysisEngine(Clock.fixed(now, ZoneOffset.UTC), { ZoneOffset.UTC }, PatternsAnalysisPolicy.Production, Dispatchers.Unconfined)
            .analyze(entries, emptyList(), "test-source")
    }

    @Test
    fun knownRepetitionGivesItsKeywordPattern() {
        // Indexes 0, 3, …, 18 carry the feather text, which makes 7 of 20. Each other trigger has
        // its own unique word.
        val entries = (0 until 20).map { entry(it, if (it % 3 == 0) "A white feather on the step" else "Noticed item$it") }
        val feather = analyze(entries).patterns.single { it.key == "recurrence:keyword:feather" }
        // Supporting ids keep entry order, matching the filtered ids one for one.
        assertEquals(entries.filterIndexed { i, _ -> i % 3 == 0 }.map { it.id }, feather.supportingEntryIds)
        assertEquals(7, feather.metrics.observedCount)
    }

    @Test
    fun featuresPairOnlyNeighbouringWordsAndNameBuiltInsAsTheEngineDoes() {
        val features = AnalysisEntryFeatureExtractor().extract(entry(0, "A grey heron by the river").copy(source = SynchronicitySource.PhysicalWorld))
        // Of the trigger's words, only the adjacent pair "grey heron" becomes a bigram.
        assertEquals(listOf("grey heron"), features.triggerText.bigrams.map { it.normalizedKey })
        assertEquals("Physical world", features.witnessIdentity!!.displayName)
        assertEquals("Word", features.triggerCategory.displayName)
    }

    @Test
    fun capabilityFollowsPolicyThresholds() {
        // Each count sits on a policy threshold, or just below the first, and the list gives the
        // capability expected there.
        val expected = listOf(
            4 to AnalysisCapability.TotalsOnly, 5 to AnalysisCapability.Descriptive, 15 to AnalysisCapability.Preliminary,
            30 to AnalysisCapability.Relationships, 50 to AnalysisCapability.Robust,
        )
        expected.forEach { (count, capability) ->
            val snapshot = analyze((0 until count).map { entry(it, "Noticed item$it") })
            assertEquals(capability, snapshot.capability)
            // Below five entries no patterns are produced at all. At five and above the list is
            // not empty.
            assertEquals(count < 5, snapshot.patterns.isEmpty())
        }
    }

    // Five perfect trigger→matching pairs tie on adjusted probability and effect size, so the three
    // confirmed are the ones with the highest lift: the smallest groups.
    @Test
    fun confirmationRunTakesLowestAdjustedProbabilityThenEffectThenLift() {
        // One counter runs across all groups, so ids stay unique over the whole 40 entries.
        var index = 0
        // Groups of 4, 6, 8, 10 and 12 entries: 40 in all, each group with its own custom
        // trigger/matching pair.
        val entries = listOf(4, 6, 8, 10, 12).flatMap { size ->
            List(size) { entry(index++, "Noticed item$index", "cause$size", "echo$size") }
        }
        val relationships = analyze(entries).patterns.filter { it.kind == PatternKind.Relationship }
        assertEquals(5, relationships.size)
        // A permutation count of 10 000 marks a relationship that went through the confirmation
        // run.
        val confirmed = relationships.filter { it.metrics.permutationCount == 10_000 }.map { it.metrics.observedCount }
        assertEquals(setOf(4, 6, 8), confirmed.toSet())
        // Every relationship, confirmed or not, ends with an adjusted probability of at most 0.01.
        assertTrue(relationships.all { it.metrics.fdrAdjustedProbability!! <= 0.01 })
    }
}
