/*
 * Tests GeminiSemanticAnalysisProvider on its own by feeding it a ScriptedClient whose answers are
 * given in call order, with the service state fixed at Ready("m1") and a 200 ms timeout. Each test
 * reads the returned outcome and the list of repair instructions the client received, so both the
 * parsed content and the number and order of calls are checked. The companion's valid JSON is
 * shared with the repository test in the same package.
 */
package com.meldelia.app.cloud

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRequest
import com.meldelia.app.core.analysis.semantic.SemanticFailure
import com.meldelia.app.core.analysis.semantic.SemanticProviderOutcome
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.data.semantic.GeminiClientException
import com.meldelia.app.data.semantic.GeminiClientFailure
import com.meldelia.app.data.semantic.GeminiSemanticAnalysisProvider
import com.meldelia.app.data.semantic.GeminiStructuredClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The provider's parse, repair-retry and failure-mapping branches behind the semantic job. Runs
 * under Robolectric: on the plain JVM a coroutine timeout loads android.os.Build from android-all
 * and breaks every later Robolectric test in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class GeminiSemanticAnalysisProviderTest {
    /**
     * Internal so that SemanticAnalysisRepositoryTest can reuse the same valid answer.
     */
    internal companion object {
        val valid = """{"semanticSimilarity":"LOW","matchSpecificity":"BROAD","triggerSpecificity":"BROAD",
        "languageCommonnessClass":"COMMON","baseRateClass":"COMMON","themeBreadth":"NARROW",
        "interpretationFlexibility":"LOW","contextPredictability":"LOW","exposureSources":["TV"],
        "primingPotential":"LOW","retrospectiveMatch":"LOW","retrospectiveMatchConfidence":"LOW",
        "retrospectiveMatchReason":"Both mention rain.","canonicalThemes":["Weather"],"relatedConcepts":[],
        "candidateExplanations":[{"category":"COMMON_LANGUAGE","relevance":"LOW","confidence":"LOW",
        "reasonCodes":["EXACT_WORD_MATCH"],"evidenceSummary":"Rain is everyday language."}],
        "reasonCodes":[],"evidenceSummary":"Weather talk.","analysisConfidence":"LOW",
        "conciseExplanation":"Rain is common.","relatedEntries":[]}"""
    }

    private val request = SemanticAnalysisRequest(
        entryId = "e1", triggerText = "rain", matchingText = "rain on the radio", triggerTypeKey = "word",
        matchingTypeKey = "word", timeGapKey = "several_minutes", customTimeGapMillis = null,
        sourceKey = "radio", tags = emptyList(), context = null, candidates = emptyList(),
    )

    /**
     * Records each call's repair instruction, then answers with the lambda at the same position; a
     * call beyond the scripted answers makes the array index throw.
     */
    private class ScriptedClient(private vararg val answers: suspend () -> String?) : GeminiStructuredClient {
        val repairs = mutableListOf<String?>()
        override suspend fun generate(prompt: String, repairInstruction: String?): String? {
            repairs += repairInstruction
            // repairs.size - 1 is the zero-based index of this call, because its instruction was
            // just appended.
            return answers[repairs.size - 1]()
        }
    }

    private fun analyze(client: ScriptedClient) = runBlocking {
        // The version in the Ready state is what a Success reports as modelVersion, as the first
        // test checks.
        GeminiSemanticAnalysisProvider(client, MutableStateFlow(SemanticServiceState.Ready("m1")), timeoutMillis = 200)
            .analyze(request)
    }

    @Test
    fun validAnswerIsParsedOnTheFirstCall() {
        val client = ScriptedClient({ valid })
        val outcome = analyze(client) as SemanticProviderOutcome.Success
        assertEquals(listOf("Weather"), outcome.content.canonicalThemes)
        assertEquals("m1", outcome.modelVersion)
        // A single null entry means exactly one call, made with no repair instruction.
        assertEquals(listOf<String?>(null), client.repairs)
    }

    @Test
    fun malformedJsonGetsExactlyOneRepairCall() {
        val repaired = ScriptedClient({ "{not json" }, { valid })
        assertEquals("m1", (analyze(repaired) as SemanticProviderOutcome.Success).modelVersion)
        assertEquals(listOf(null, GeminiSemanticAnalysisProvider.REPAIR_INSTRUCTION), repaired.repairs)

        // The second answer is valid JSON but an array rather than the expected object, so the
        // repair also fails and the outcome is INVALID_RESPONSE after exactly two calls.
        val broken = ScriptedClient({ "{not json" }, { "[]" })
        assertEquals(SemanticProviderOutcome.Failure(SemanticFailure.INVALID_RESPONSE), analyze(broken))
        assertEquals(2, broken.repairs.size)
    }

    @Test
    fun statedPercentageIsRejectedAsAnInventedStatistic() {
        // Only the concise explanation changes, to state a percentage; the same text is scripted
        // for the repair call as well, so the repair cannot rescue it.
        val claim = valid.replace("Rain is common.", "Rain falls 40% of the time.")
        assertEquals(SemanticProviderOutcome.Failure(SemanticFailure.INVALID_RESPONSE), analyze(ScriptedClient({ claim }, { claim })))
    }

    @Test
    fun timeoutQuotaAndServiceErrorsMapToTheirFailures() {
        fun failing(failure: GeminiClientFailure) = ScriptedClient({ throw GeminiClientException(failure) })
        assertEquals(SemanticProviderOutcome.Failure(SemanticFailure.TIMEOUT), analyze(failing(GeminiClientFailure.Timeout)))
        assertEquals(SemanticProviderOutcome.Failure(SemanticFailure.QUOTA), analyze(failing(GeminiClientFailure.Quota)))
        assertEquals(SemanticProviderOutcome.Failure(SemanticFailure.SERVICE_FAILURE), analyze(failing(GeminiClientFailure.Service)))
        // No exception is thrown here: the client simply outlasts the provider's 200 ms timeout,
        // which also maps to TIMEOUT.
        assertEquals(SemanticProviderOutcome.Failure(SemanticFailure.TIMEOUT), analyze(ScriptedClient({ delay(5_000); valid })))
    }
}
