/*
 * Turns SemanticAnalysisContent into a JSON string for storage and back again. encode flattens the
 * content into nested ordered maps, writes each enum by its name, and lets the shared Gson
 * instance serialize them. decodeOrNull first reads the related entry ids out of that JSON. It
 * then returns whatever SemanticResponseParser produces from the whole string and those ids.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.CandidateExplanation
import com.meldelia.app.core.analysis.semantic.ExposureSource
import com.meldelia.app.core.analysis.semantic.ReasonCode
import com.meldelia.app.core.analysis.semantic.RelatedEntryClassification
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisContent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

/**
 * Null values are written as JSON null instead of being dropped. HTML escaping is off, so
 * characters such as < or & in free text are stored literally.
 */
class SemanticAnalysisContentCodec(
    private val gson: Gson = GsonBuilder()
        .serializeNulls()
        .disableHtmlEscaping()
        .create(),
    private val parser: SemanticResponseParser = SemanticResponseParser(),
) {
    /**
     * linkedMapOf keeps insertion order, so the same content gives the same key order and
     * identical JSON. Nested explanations and related entries are built as ordered maps in the
     * same way.
     */
    fun encode(content: SemanticAnalysisContent): String =
        gson.toJson(
            linkedMapOf(
                "semanticSimilarity" to content.semanticSimilarity.name,
                "matchSpecificity" to content.matchSpecificity.name,
                "triggerSpecificity" to content.triggerSpecificity.name,
                "languageCommonnessClass" to content.languageCommonnessClass.name,
                "baseRateClass" to content.baseRateClass.name,
                "themeBreadth" to content.themeBreadth.name,
                "interpretationFlexibility" to content.interpretationFlexibility.name,
                "contextPredictability" to content.contextPredictability.name,
                "exposureSources" to content.exposureSources.map { it.name },
                "primingPotential" to content.primingPotential.name,
                "retrospectiveMatch" to content.retrospectiveMatch.name,
                "retrospectiveMatchConfidence" to content.retrospectiveMatchConfidence.name,
                "retrospectiveMatchReason" to content.retrospectiveMatchReason,
                "canonicalThemes" to content.canonicalThemes,
                "relatedConcepts" to content.relatedConcepts,
                "candidateExplanations" to content.candidateExplanations.map { explanation ->
                    linkedMapOf(
                        "category" to explanation.category.name,
                        "relevance" to explanation.relevance.name,
                        "confidence" to explanation.confidence.name,
                        "reasonCodes" to explanation.reasonCodes.map { it.name },
                        "evidenceSummary" to explanation.evidenceSummary,
                    )
                },
                "reasonCodes" to content.reasonCodes.map { it.name },
                "evidenceSummary" to content.evidenceSummary,
                "analysisConfidence" to content.analysisConfidence.name,
                "conciseExplanation" to content.conciseExplanation,
                "relatedEntries" to content.relatedEntries.map { classification ->
                    linkedMapOf(
                        "entryId" to classification.entryId,
                        "relationship" to classification.relationship.name,
                        "confidence" to classification.confidence.name,
                        "reasonCodes" to classification.reasonCodes.map { it.name },
                    )
                },
            ),
        )

    /**
     * Returns null when the ids cannot be read. An empty relatedEntries array gives an empty set
     * and parsing still goes ahead, and repeated ids collapse into one.
     */
    fun decodeOrNull(json: String): SemanticAnalysisContent? {
        // The stored related entry ids serve as the candidate set for re-parsing.
        val requestedIds = runCatching {
            // Each missing piece throws inside runCatching. A JSON null literal makes fromJson
            // return null, a missing relatedEntries key makes getAsJsonArray return null, and an
            // element without entryId fails on asString.
            gson.fromJson(json, JsonObject::class.java)
                .getAsJsonArray("relatedEntries")
                .map { it.asJsonObject["entryId"].asString }
                .toSet()
        }.getOrNull() ?: return null

        return parser.parse(json, requestedIds)
    }
}
