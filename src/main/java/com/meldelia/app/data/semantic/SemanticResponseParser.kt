/*
 * Validates a raw text response against a fixed JSON schema and turns it into a
 * SemanticAnalysisContent, returning null instead of throwing on any deviation. parse reads
 * exactly one strict JSON object and requires its key set to equal REQUIRED_KEYS. It then checks
 * free text for length, surrounding whitespace and unsafe content, lists for size and duplicates,
 * and enum fields for exact constant names. Nested candidate explanations and related entries have
 * their own parsers and fixed key sets, and related entries must name ids from the caller's
 * allowed set.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.meldelia.app.core.analysis.semantic.AnalysisConfidence
import com.meldelia.app.core.analysis.semantic.CandidateExplanation
import com.meldelia.app.core.analysis.semantic.ExplanationCategory
import com.meldelia.app.core.analysis.semantic.ExposureSource
import com.meldelia.app.core.analysis.semantic.LanguageCommonnessClass
import com.meldelia.app.core.analysis.semantic.OrdinalLevel
import com.meldelia.app.core.analysis.semantic.ReasonCode
import com.meldelia.app.core.analysis.semantic.RelatedEntryClassification
import com.meldelia.app.core.analysis.semantic.RelatedEntryRelationship
import com.meldelia.app.core.analysis.semantic.Relevance
import com.meldelia.app.core.analysis.semantic.RetrospectiveMatch
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisContent
import com.meldelia.app.core.analysis.semantic.SemanticSimilarity
import com.meldelia.app.core.analysis.semantic.Specificity
import com.meldelia.app.core.analysis.semantic.ThemeBreadth
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.util.Locale

/** Strict closed-schema parser for semantic analysis responses; any deviation from the schema yields null. */
class SemanticResponseParser(private val textSafety: CommonOccurrenceExplanation = CommonOccurrenceExplanation(480)) {
    /**
     * runCatching is inline, so each return null inside it leaves parse directly, and any
     * exception thrown by the reader for malformed input also ends as null.
     */
    fun parse(raw: String, allowedCandidateIds: Set<String>): SemanticAnalysisContent? = runCatching {
        // Strictness is set before parsing so that lenient syntax is raised as an error and caught
        // by runCatching.
        val reader = JsonReader(StringReader(raw)); reader.strictness = Strictness.STRICT
        val root = JsonParser.parseReader(reader)
        // Peeking for END_DOCUMENT rejects trailing content after the first value, such as a
        // second object. A top-level array or primitive is rejected too.
        if (reader.peek() != JsonToken.END_DOCUMENT || !root.isJsonObject) return null
        val o = root.asJsonObject
        // Set equality means one missing key or one extra key rejects the whole response.
        if (o.keySet() != REQUIRED_KEYS) return null
        // Limits are counted in code points by strictText, so for the 180 limit an emoji made of
        // two UTF-16 chars counts once.
        val reason = o.strictText("retrospectiveMatchReason", 180) ?: return null
        val evidence = o.strictText("evidenceSummary", 320) ?: return null
        val concise = o.strictText("conciseExplanation", 480) ?: return null
        // The text checks run before any enum is read, so unsafe wording fails the response even
        // if every enum is valid.
        if (listOf(reason, evidence, concise).any(::isUnsafeText)) return null
        // canonicalThemes must hold 1 to 5 items and relatedConcepts 0 to 8, each item at most 64
        // code points.
        val themes = o.strictTextList("canonicalThemes", 1, 5, 64) ?: return null
        val concepts = o.strictTextList("relatedConcepts", 0, 8, 64) ?: return null
        // Uniqueness ignores case, so ["Loss", "loss"] normalize to one value, 1 != 2, and the
        // response is rejected.
        if (!haveUniqueNormalizedValues(themes) || !haveUniqueNormalizedValues(concepts)) return null
        if ((themes + concepts).any(::isUnsafeText)) return null
        // An empty array fails the 1..5 range. One malformed explanation makes mapOrNull return
        // null for the whole list.
        val candidates = o.getAsJsonArrayOrNull("candidateExplanations")?.takeIf { it.size() in 1..5 }
            ?.mapOrNull(::parseExplanation) ?: return null
        // Up to 12 entries are allowed, and an empty array passes. With an empty
        // allowedCandidateIds, only an empty array can succeed.
        val relatedEntries = o.getAsJsonArrayOrNull("relatedEntries")?.takeIf { it.size() <= 12 }
            ?.mapOrNull { parseRelatedEntry(it, allowedCandidateIds) } ?: return null
        // Each entry id may appear once, even if the other fields of the repeated entries differ.
        if (relatedEntries.map { it.entryId }.distinct().size != relatedEntries.size) return null
        SemanticAnalysisContent(
            semanticSimilarity = o.strictEnum<SemanticSimilarity>("semanticSimilarity") ?: return null,
            matchSpecificity = o.strictEnum<Specificity>("matchSpecificity") ?: return null,
            triggerSpecificity = o.strictEnum<Specificity>("triggerSpecificity") ?: return null,
            languageCommonnessClass = o.strictEnum<LanguageCommonnessClass>("languageCommonnessClass") ?: return null,
            baseRateClass = o.strictEnum<LanguageCommonnessClass>("baseRateClass") ?: return null,
            themeBreadth = o.strictEnum<ThemeBreadth>("themeBreadth") ?: return null,
            interpretationFlexibility = o.strictEnum<OrdinalLevel>("interpretationFlexibility") ?: return null,
            contextPredictability = o.strictEnum<OrdinalLevel>("contextPredictability") ?: return null,
            exposureSources = o.strictEnumList<ExposureSource>("exposureSources", 8) ?: return null,
            primingPotential = o.strictEnum<OrdinalLevel>("primingPotential") ?: return null,
            retrospectiveMatch = o.strictEnum<RetrospectiveMatch>("retrospectiveMatch") ?: return null,
            retrospectiveMatchConfidence = o.strictEnum<AnalysisConfidence>("retrospectiveMatchConfidence") ?: return null,
            retrospectiveMatchReason = reason,
            canonicalThemes = themes,
            relatedConcepts = concepts,
            candidateExplanations = candidates,
            reasonCodes = o.strictEnumList<ReasonCode>("reasonCodes", 10) ?: return null,
            evidenceSummary = evidence,
            analysisConfidence = o.strictEnum<AnalysisConfidence>("analysisConfidence") ?: return null,
            conciseExplanation = concise,
            relatedEntries = relatedEntries,
        )
    }.getOrNull()

    /**
     * Returns null unless the element is an object with exactly EXPLANATION_KEYS, an evidence text
     * of at most 240 code points that passes isUnsafeText, and valid enums.
     */
    private fun parseExplanation(value: JsonElement): CandidateExplanation? {
        val o = value.strictObject(EXPLANATION_KEYS) ?: return null
        val evidence = o.strictText("evidenceSummary", 240) ?: return null
        if (isUnsafeText(evidence)) return null
        return CandidateExplanation(
            category = o.strictEnum<ExplanationCategory>("category") ?: return null,
            relevance = o.strictEnum<Relevance>("relevance") ?: return null,
            confidence = o.strictEnum<AnalysisConfidence>("confidence") ?: return null,
            reasonCodes = o.strictEnumList<ReasonCode>("reasonCodes", 6) ?: return null,
            evidenceSummary = evidence,
        )
    }

    /**
     * entryId must be a clean string of at most MAX_ENTRY_ID_LENGTH code points and must be a
     * member of allowedCandidateIds.
     */
    private fun parseRelatedEntry(value: JsonElement, allowedCandidateIds: Set<String>): RelatedEntryClassification? {
        val o = value.strictObject(RELATED_ENTRY_KEYS) ?: return null
        val entryId = o.strictText("entryId", MAX_ENTRY_ID_LENGTH) ?: return null
        if (entryId !in allowedCandidateIds) return null
        return RelatedEntryClassification(
            entryId = entryId,
            relationship = o.strictEnum<RelatedEntryRelationship>("relationship") ?: return null,
            confidence = o.strictEnum<AnalysisConfidence>("confidence") ?: return null,
            reasonCodes = o.strictEnumList<ReasonCode>("reasonCodes", 6) ?: return null,
        )
    }

    /**
     * Non-objects and objects with any missing or extra key both give null.
     */
    private fun JsonElement.strictObject(keys: Set<String>): JsonObject? =
        if (isJsonObject && asJsonObject.keySet() == keys) asJsonObject else null
    /**
     * Only JSON strings are accepted, so numbers or booleans fail. The value must be non-blank and
     * have no leading or trailing whitespace, so " text" fails because it differs from its trim.
     */
    private fun JsonObject.strictText(name: String, max: Int): String? = (get(name) as? JsonPrimitive)
        ?.takeIf { it.isString }?.asString?.takeIf { it.isNotBlank() && it == it.trim() && it.codePointCount(0, it.length) <= max }
    /**
     * Matching is exact and case-sensitive against enum constant names, so "high" does not match a
     * constant named HIGH.
     */
    private inline fun <reified T : Enum<T>> JsonObject.strictEnum(name: String): T? =
        strictText(name, MAX_ENUM_LENGTH)?.let { value -> enumValues<T>().singleOrNull { it.name == value } }
    /**
     * Every element must be a string naming a constant. The list may be empty, holds at most max
     * items, and any repeated constant rejects the whole list.
     */
    private inline fun <reified T : Enum<T>> JsonObject.strictEnumList(name: String, max: Int): List<T>? =
        getAsJsonArrayOrNull(name)?.takeIf { it.size() <= max }
            ?.mapOrNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)
                ?.asString?.let { value -> enumValues<T>().singleOrNull { it.name == value } } }
            ?.takeIf { it.distinct().size == it.size }
    /**
     * Each item follows the same string rules as strictText, with item as the per-item code point
     * limit.
     */
    private fun JsonObject.strictTextList(name: String, min: Int, max: Int, item: Int): List<String>? =
        getAsJsonArrayOrNull(name)?.takeIf { it.size() in min..max }?.mapOrNull {
            (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString?.takeIf { value ->
                value.isNotBlank() && value == value.trim() && value.codePointCount(0, value.length) <= item
            }
        }
    /**
     * Gives null when the key is absent or holds a non-array.
     */
    private fun JsonObject.getAsJsonArrayOrNull(name: String): JsonArray? = (get(name) as? JsonArray)
    /**
     * buildList is inline, so return null inside the loop exits mapOrNull itself. The first
     * element that maps to null discards the whole list, and an empty array gives an empty list.
     */
    private fun <T : Any> JsonArray.mapOrNull(map: (JsonElement) -> T?): List<T>? = buildList {
        for (element in this@mapOrNull) add(map(element) ?: return null)
    }
    /**
     * Compares the count after trimming and lowercasing in Locale.ROOT with the original count, so
     * a lowercase collision reduces the distinct count.
     */
    private fun haveUniqueNormalizedValues(values: List<String>): Boolean =
        values.map { it.trim().lowercase(Locale.ROOT) }.distinct().size == values.size
    // Rejects text that states percentages, probabilities or similar statistical claims.
    private fun inventedStatistics(value: String): Boolean =
        STATISTICAL_CLAIM_PATTERNS.any { it.containsMatchIn(value) }
    /**
     * The statistics patterns are checked first. textSafety is called only for text that contains
     * none of them.
     */
    private fun isUnsafeText(value: String): Boolean = inventedStatistics(value) || !textSafety.isSafe(value)

    companion object {
        // Length limits are in code points, as checked by strictText.
        const val MAX_ENTRY_ID_LENGTH = 128
        const val MAX_ENUM_LENGTH = 64
        // Must list every top-level key exactly once, because parse compares the incoming key set
        // to this set for equality.
        val REQUIRED_KEYS = setOf(
            "semanticSimilarity", "matchSpecificity", "triggerSpecificity",
            "languageCommonnessClass", "baseRateClass", "themeBreadth",
            "interpretationFlexibility", "contextPredictability", "exposureSources",
            "primingPotential", "retrospectiveMatch", "retrospectiveMatchConfidence",
            "retrospectiveMatchReason", "canonicalThemes", "relatedConcepts",
            "candidateExplanations", "reasonCodes", "evidenceSummary",
            "analysisConfidence", "conciseExplanation", "relatedEntries",
        )
        val EXPLANATION_KEYS = setOf("category", "relevance", "confidence", "reasonCodes", "evidenceSummary")
        val RELATED_ENTRY_KEYS = setOf("entryId", "relationship", "confidence", "reasonCodes")
        // With IGNORE_CASE these match text such as "40%", "2.5 percent", "probability",
        // "statistically significant", "odds", or "chance of".
        val STATISTICAL_CLAIM_PATTERNS = listOf(
            Regex("\\b\\d+(?:\\.\\d+)?\\s*(?:%|percent\\b)", RegexOption.IGNORE_CASE),
            Regex("\\bprobabilit(?:y|ies)\\b", RegexOption.IGNORE_CASE),
            Regex("\\bstatistical(?:ly)?\\s+significant\\b", RegexOption.IGNORE_CASE),
            Regex("\\bodds\\b", RegexOption.IGNORE_CASE),
            Regex("\\bchance\\s+(?:is|was|of)\\b", RegexOption.IGNORE_CASE),
        )
        // Returns the same REQUIRED_KEYS set that parse uses.
        fun requiredKeysForTest(): Set<String> = REQUIRED_KEYS
    }
}
