/*
 * Checks which replies DreamAiResponseParser accepts, in its flat form (themes, emotions,
 * reflection questions) and its structured form (explained themes, one reflection question,
 * emotional progression). Each null result is one way a reply is rejected.
 */
package com.meldelia.app.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiRequest
import com.meldelia.app.data.dreams.DreamAiResponseParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DreamAiResponseParserTest {
    private val narrative = "In the dream I was being chased. I was afraid."
    private val parser = DreamAiResponseParser()
    private val finding = """{"label":"Pursuit","evidence":"I was being chased"}"""

    /**
     * Builds a valid flat reply: themes replaces the themes array and extra is appended inside the
     * object, so each case changes only one thing.
     */
    private fun flat(themes: String = finding, extra: String = "") =
        """{"summary":"A chase.","themes":[$themes],"emotions":[],"reflectionQuestions":["Why?"]$extra}"""

    @Test
    fun flatResponsesMustMatchTheContractExactly() {
        assertEquals(listOf("Pursuit"), parser.parse(flat(), narrative)!!.themes.map { it.label })
        assertNull(parser.parse(flat("""{"label":"Pursuit","evidence":"I was chased"}"""), narrative))
        // A repeated "summary" key is rejected.
        assertNull(parser.parse(flat(extra = ""","summary":"again""""), narrative))
        // Six themes are rejected, although one identical theme passes.
        assertNull(parser.parse(flat(List(6) { finding }.joinToString(",")), narrative))
        // Any text after the JSON object is rejected, even an empty object.
        assertNull(parser.parse(flat() + " {}", narrative))
        assertNull(parser.parse(" ".repeat(30_001), narrative))
    }

    @Test
    fun structuredResponsesNeedVerbatimQuotesAndNoUnrequestedComparison() {
        fun structured(quote: String, comparison: String) =
            """{"summary":"A chase.","explainedThemes":[{"title":"Chase","quote":"$quote","whatStoodOut":"a",""" +
                """"possibleInterpretation":"b","whyItFits":"c","whatRemainsUncertain":"d"}],"reflectionQuestion":"Why?",""" +
                """"emotionalProgression":{"steps":[{"feeling":"fear","situation":"forest","quote":"I was afraid",""" +
                """"basis":"explicit"}],"wakingFeelings":[]},"comparison":$comparison}"""
        val request = DreamAiRequest(narrative, null)
        val result = parser.parse(structured("I was being chased", "null"), request)!!
        assertEquals(listOf("Chase"), result.explainedThemes.map { it.title })
        assertEquals("Why?", result.reflectionQuestion)
        assertEquals(listOf("fear"), result.emotionalProgression.steps.map { it.feeling })
        assertNull(parser.parse(structured("I ran", "null"), request))
        // The request passes null for the comparison, so a comparison object in the reply is
        // rejected while a null comparison passes.
        assertNull(parser.parse(structured("I was being chased", """{"similarities":[],"differences":[]}"""), request))
    }
}
