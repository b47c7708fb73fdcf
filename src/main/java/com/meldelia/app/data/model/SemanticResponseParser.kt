/*
 * Turns a raw JSON reply into a SemanticResponse and rejects anything that does not match the
 * expected shape exactly. The reader is strict, and the whole input must be a single object with
 * exactly four keys. Numbers must be finite, the association flag must be a boolean, and the
 * explanation must be one of the fixed options that CommonOccurrenceExplanation also accepts for
 * the entry text. Any failure, including a thrown exception, yields null.
 */
package com.meldelia.app.data.model

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.meldelia.app.core.analysis.commonoccurrence.SemanticResponse
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader

class SemanticResponseParser(
    private val explanationSafety: CommonOccurrenceExplanation
) {
    fun parse(
        raw: String,
        entryText: String
    ): SemanticResponse? {
        return try {
            val reader = JsonReader(StringReader(raw)).apply {
                strictness = Strictness.STRICT
            }
            val element = JsonParser.parseReader(reader)
            // Peeking after the parse rejects trailing content, such as a second object following
            // the first.
            if (reader.peek() != JsonToken.END_DOCUMENT || !element.isJsonObject) return null
            val root = element.asJsonObject
            // Comparing whole sets rejects both missing keys and extra ones.
            if (root.keySet() != REQUIRED_KEYS) return null
            val semantic = root.strictNumber("semanticRelatedness") ?: return null
            val context = root.strictNumber("contextFit") ?: return null
            val ordinary = root.get("ordinaryAssociation")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean
                ?: return null
            val explanation = root.get("explanation")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString
                ?: return null
            if (explanation !in GeminiSemanticClassifier.EXPLANATION_OPTIONS) return null
            if (!explanationSafety.isSafeAndGrounded(explanation, entryText)) return null
            // Out-of-range scores are clamped rather than rejected: 1.3 becomes 1.0 and -0.2
            // becomes 0.0.
            SemanticResponse(
                semantic.coerceIn(0.0, 1.0),
                context.coerceIn(0.0, 1.0),
                ordinary,
                explanation
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun JsonObject.strictNumber(name: String): Double? {
        val element = get(name)
        // A quoted number such as "0.5" is rejected here, even though asDouble would parse it.
        if (element?.isJsonPrimitive != true || !element.asJsonPrimitive.isNumber) return null
        // A literal too large for a Double, such as 1e400, parses to Infinity and is rejected.
        return element.asDouble.takeIf { it.isFinite() }
    }

    private companion object {
        val REQUIRED_KEYS = setOf(
            "semanticRelatedness",
            "contextFit",
            "ordinaryAssociation",
            "explanation"
        )
    }
}
