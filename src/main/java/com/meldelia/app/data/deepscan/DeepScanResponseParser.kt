/*
 * Turns Gemini JSON replies into deep-scan domain sets. Each public method passes the raw text and
 * a shape to the shared parse gate, which runs the preflight check, builds a JsonObject and then
 * runs that method's decoder. The decoders read fields through the string, strings and objects
 * helpers, which throw on a missing key, and parse turns any RuntimeException into null. The file
 * also holds a standalone reader for four hex digits.
 */
package com.meldelia.app.data.deepscan

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.meldelia.app.core.analysis.deepscan.DeepScanClassification
import com.meldelia.app.core.analysis.deepscan.DeepScanClassificationSet
import com.meldelia.app.core.analysis.deepscan.DeepScanExplanation
import com.meldelia.app.core.analysis.deepscan.DeepScanExplanationRequest
import com.meldelia.app.core.analysis.deepscan.DeepScanExplanationSet
import com.meldelia.app.core.analysis.deepscan.DeepScanRequest

/**
 * Reads a Gemini reply only after DeepScanJsonPreflight accepted it; a missing key, a wrong type
 * or a value the domain model rejects gives null. Items naming no requested candidate are dropped.
 */
class DeepScanResponseParser {
    /**
     * Builds the set of requested candidate ids, keeps reply items in their original order when
     * their id is in it, and passes the five fields to DeepScanClassification by position.
     */
    fun parseClassification(json: String, request: DeepScanRequest): DeepScanClassificationSet? =
        parse(json, DeepScanResponseShape.CLASSIFICATION) { root ->
            val ids = request.candidates.mapTo(HashSet()) { it.id }
            DeepScanClassificationSet(
                root.objects("classifications").filter { it.string("candidateId") in ids }.map {
                    DeepScanClassification(
                        it.string("candidateId"),
                        it.string("relevance"),
                        it.string("confidence"),
                        it.string("relationshipKind"),
                        it.strings("alternativeExplanationKinds"),
                    )
                },
            )
        }

    /**
     * Keeps explanations for candidates that were classified in the request, so filtering happens
     * before the limitation budget is spent.
     */
    fun parseExplanation(json: String, request: DeepScanExplanationRequest): DeepScanExplanationSet? =
        parse(json, DeepScanResponseShape.EXPLANATION) { root ->
            val ids = request.classifications.classifications.mapTo(HashSet()) { it.candidateId }
            // The set allows 12 limitations in all; earlier explanations use up the budget first.
            var budget = 12
            val explanations = root.objects("explanations").filter { it.string("candidateId") in ids }.map {
                // Example: the first explanation has 5 limitations and keeps all 5, leaving 7. The
                // next has 10 and keeps 7, leaving 0. Every later explanation and the overall list
                // then get empty lists.
                val limitations = it.strings("limitations").take(budget)
                budget -= limitations.size
                DeepScanExplanation(
                    it.string("candidateId"),
                    it.string("title"),
                    it.string("explanation"),
                    it.string("alternativeExplanation"),
                    limitations,
                )
            }
            // A top candidate whose explanation was dropped gives way to the first one kept.
            val top = root.get("topCandidateId").takeUnless { it.isJsonNull }?.asString
            // Example: the reply names b as top, but only a and c are kept, so the top is a. With
            // no explanations kept, the top is null.
            DeepScanExplanationSet(
                top?.takeIf { id -> explanations.any { it.candidateId == id } } ?: explanations.firstOrNull()?.candidateId,
                explanations,
                root.strings("overallLimitations").take(budget),
            )
        }

    /**
     * Runs preflight before Gson, so text the preflight rejects is never parsed. The catch also
     * covers throws from requireNotNull, from Gson casts and from domain constructors, which all
     * become null.
     */
    private fun <T> parse(json: String, shape: DeepScanResponseShape, decode: (JsonObject) -> T): T? =
        try {
            if (DeepScanJsonPreflight.inspect(json, shape) != DeepScanJsonPreflightResult.Accepted) null
            else decode(JsonParser.parseString(json).asJsonObject)
        } catch (_: RuntimeException) {
            null
        }

    /**
     * requireNotNull throws IllegalArgumentException for an absent key, and asString throws on a
     * value that is not a primitive.
     */
    private fun JsonObject.string(key: String): String = requireNotNull(get(key)).asString

    /**
     * getAsJsonArray throws ClassCastException when the key holds something other than an array.
     */
    private fun JsonObject.strings(key: String): List<String> = requireNotNull(getAsJsonArray(key)).map { it.asString }

    private fun JsonObject.objects(key: String): List<JsonObject> =
        requireNotNull(getAsJsonArray(key)).map { it.asJsonObject }
}

/**
 * Reads exactly four case-insensitive hex digits starting at startIndex as one UTF-16 code unit.
 * For example, "00e9" gives 233. Returns null when fewer than four characters remain or a
 * character is not hex.
 */
internal fun String.readJsonHexCodeUnit(startIndex: Int): Int? {
    // Checking the bounds before indexing makes short input return null instead of throwing.
    if (startIndex + 4 > length) {
        return null
    }

    var value = 0
    repeat(4) { offset ->
        val digit = when (val char = this[startIndex + offset]) {
            in '0'..'9' -> char - '0'
            in 'a'..'f' -> char - 'a' + 10
            in 'A'..'F' -> char - 'A' + 10
            else -> return null
        }
        // After four digits the result lies in 0 to 65535.
        value = value * 16 + digit
    }
    return value
}
