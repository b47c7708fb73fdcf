/*
 * Checks DeepScanResponseParser on hand-written JSON against one fixed request whose only
 * candidate is candidate:a. It also checks that a purchase already granted through the app is not
 * handed out for consumption again. The parser returns null for input it rejects, so most
 * assertions are assertNull on a broken variant of an otherwise valid answer.
 */
package com.meldelia.app.deepscan

import com.meldelia.app.core.analysis.deepscan.DeepScanCandidate
import com.meldelia.app.core.analysis.deepscan.DeepScanCandidateKind
import com.meldelia.app.core.analysis.deepscan.DeepScanEvidenceExcerpt
import com.meldelia.app.core.analysis.deepscan.DeepScanExplanationRequest
import com.meldelia.app.core.analysis.deepscan.DeepScanLocalMetrics
import com.meldelia.app.core.analysis.deepscan.DeepScanRequest
import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.data.deepscan.DeepScanResponseParser
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric is needed because grantPaidCredit and summary go through the application's
 * container.
 */
@RunWith(RobolectricTestRunner::class)
class DeepScanRulesTest {
    private val parser = DeepScanResponseParser()
    /**
     * One candidate, candidate:a, backed by a single excerpt from entry-1; classifications for any
     * other id have nothing to match.
     */
    private val request = DeepScanRequest(
        15, Instant.EPOCH, Instant.EPOCH,
        listOf(
            DeepScanCandidate(
                "candidate:a", DeepScanCandidateKind.THEME_RECURRENCE, "herons", 0.5,
                DeepScanLocalMetrics(2, 2, 15, 13.3, null, null, null, 40, Expectedness.UNUSUAL, null, null, null),
                listOf("entry-1"),
            ),
        ),
        listOf(DeepScanEvidenceExcerpt("entry-1", 0L, "book", "a heron", "a heron again", null, emptyList(), null)),
    )
    /**
     * Builds one complete classification object with every field present, so only the id varies
     * between cases.
     */
    private fun classification(id: String) =
        """{"candidateId":"$id","relevance":"high","confidence":"high","relationshipKind":"cross_theme","alternativeExplanationKinds":[]}"""

    @Test
    fun completedPurchaseIsNotReopenedForConsumption() {
        grantPaidCredit()
        // beginConsumption returns null for a token that was already granted and consumed, and the
        // available count stays at one.
        assertNull(runBlocking { container.entitlementRepository.beginConsumption("paid-token-1") })
        assertEquals(1, summary().available)
    }

    @Test
    fun classificationParserKeepsRequestedCandidatesAndDropsOthers() {
        // candidate:zz is not in the request, so it is dropped while candidate:a is kept.
        val parsed = parser.parseClassification("""{"classifications":[${classification("candidate:a")},${classification("candidate:zz")}]}""", request)!!
        assertEquals(listOf("candidate:a"), parsed.classifications.map { it.candidateId })
    }

    @Test
    fun parserRejectsUnknownKeysMissingKeysAndTrailingText() {
        // The three inputs are rejected for, in order, an extra top-level key, a classification
        // with only candidateId, and a second JSON value after the object.
        assertNull(parser.parseClassification("""{"classifications":[],"extra":"x"}""", request))
        assertNull(parser.parseClassification("""{"classifications":[{"candidateId":"candidate:a"}]}""", request))
        assertNull(parser.parseClassification("""{"classifications":[]} {}""", request))
    }

    @Test
    fun explanationParserReadsTopCandidateAndLimitations() {
        // The explanation parser needs the parsed classifications together with the request.
        val classified = DeepScanExplanationRequest(request, parser.parseClassification("""{"classifications":[${classification("candidate:a")}]}""", request)!!)
        val json = """{"topCandidateId":"candidate:a","explanations":[{"candidateId":"candidate:a","title":"Herons","explanation":"Herons recur.","alternativeExplanation":"Chance.","limitations":["Small sample."]}],"overallLimitations":[]}"""
        val parsed = parser.parseExplanation(json, classified)!!
        assertEquals("candidate:a", parsed.topCandidateId)
        assertEquals(listOf("Small sample."), parsed.explanations.single().limitations)
        // Removing overallLimitations makes the same JSON fail, so that key is required.
        assertNull(parser.parseExplanation(json.replace(",\"overallLimitations\":[]", ""), classified))
    }
}
