/*
 * Turns a model's raw JSON reply into a DreamAiResult, rejecting anything that breaks the expected
 * shape. strictDreamJson builds a Gson tree under a length cap, strict syntax, a depth limit, no
 * duplicate keys and no trailing content. parseStructuredDreamResponse then walks that tree with
 * exactKeys, boundedText and objects, which throw on a mismatch. Every quote must occur verbatim
 * in the request text it cites. Emotion-step quotes must also appear in narrative order, so one
 * failure discards the whole reply.
 */
package com.meldelia.app.data.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiComparison
import com.meldelia.app.core.analysis.dreams.DreamAiRequest
import com.meldelia.app.core.analysis.dreams.DreamAiResult
import com.meldelia.app.core.analysis.dreams.DreamComparisonFinding
import com.meldelia.app.core.analysis.dreams.DreamEmotionStep
import com.meldelia.app.core.analysis.dreams.DreamEmotionalProgression
import com.meldelia.app.core.analysis.dreams.DreamExplainedTheme
import com.meldelia.app.core.analysis.dreams.DreamFeelingBasis
import com.meldelia.app.core.analysis.dreams.DreamWakingFeeling
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigDecimal

fun strictDreamJson(raw: String, maxLength: Int = 30_000): JsonObject {
    // Length is counted in UTF-16 chars and checked before any tokenizing.
    require(raw.length <= maxLength)
    val reader = JsonReader(StringReader(raw)).apply { strictness = Strictness.STRICT }
    // asJsonObject throws unless the top-level value is an object, and the END_DOCUMENT check
    // rejects anything after it, such as a second value.
    return readStrictDreamJson(reader, 0).asJsonObject.also { require(reader.peek() == JsonToken.END_DOCUMENT) }
}

// Rejects nesting deeper than 12 levels and duplicate object keys.
private fun readStrictDreamJson(reader: JsonReader, depth: Int): JsonElement {
    require(depth <= 12)
    return when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JsonObject().also { obj ->
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // A repeated name fails here instead of letting the later value overwrite the
                // earlier one in the JsonObject.
                require(!obj.has(name))
                obj.add(name, readStrictDreamJson(reader, depth + 1))
            }
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JsonArray().also { array ->
            reader.beginArray()
            while (reader.hasNext()) array.add(readStrictDreamJson(reader, depth + 1))
            reader.endArray()
        }
        JsonToken.STRING -> JsonPrimitive(reader.nextString())
        // Numbers go through BigDecimal from the token text, so large or precise values are not
        // rounded through a double.
        JsonToken.NUMBER -> JsonPrimitive(BigDecimal(reader.nextString()))
        JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
        JsonToken.NULL -> { reader.nextNull(); JsonNull.INSTANCE }
        else -> throw IllegalArgumentException()
    }
}

fun JsonObject.exactKeys(vararg keys: String) {
    // This is a set comparison, so a missing key and an extra key both fail, while key order does
    // not matter.
    require(keySet() == keys.toSet())
}

fun JsonObject.boundedText(key: String, max: Int): String {
    val value = get(key)
    // A missing key (get returns null), JSON null, a number or a boolean all fail here.
    require(value is JsonPrimitive && value.isString)
    val string = value.asString
    // The limit counts code points, so a surrogate pair counts as one character. Empty and
    // whitespace-only strings are rejected.
    require(string.isNotBlank() && string.codePointCount(0, string.length) <= max)
    return string
}

fun JsonObject.objects(key: String, max: Int): List<JsonObject> {
    val array = get(key) as? JsonArray
    // A missing or non-array value fails. An empty array is accepted.
    require(array != null && array.size() <= max)
    // Any element that is not an object throws.
    return array.map { it.asJsonObject }
}

fun parseStructuredDreamResponse(root: JsonObject, request: DreamAiRequest): DreamAiResult {
    // A quote must appear verbatim in its source text.
    fun JsonObject.validateQuote(key: String, source: String): String =
        boundedText(key, 500).also { require(source.contains(it)) }

    // All five root keys must be present, but comparison may hold JSON null.
    root.exactKeys("summary", "explainedThemes", "reflectionQuestion", "emotionalProgression", "comparison")
    val themes = root.objects("explainedThemes", 2).map { obj ->
        obj.exactKeys("title", "quote", "whatStoodOut", "possibleInterpretation", "whyItFits", "whatRemainsUncertain")
        DreamExplainedTheme(
            obj.boundedText("title", 80),
            obj.validateQuote("quote", request.narrative),
            obj.boundedText("whatStoodOut", 500),
            obj.boundedText("possibleInterpretation", 500),
            obj.boundedText("whyItFits", 500),
            obj.boundedText("whatRemainsUncertain", 500)
        )
    }
    val progression = root.getAsJsonObject("emotionalProgression")
    progression.exactKeys("steps", "wakingFeelings")
    // This is the narrative offset of the previous step's quote, with -1 before the first step.
    var previousOffset = -1
    val steps = progression.objects("steps", 8).map { obj ->
        obj.exactKeys("feeling", "situation", "quote", "basis")
        val quote = obj.validateQuote("quote", request.narrative)
        val offset = request.narrative.indexOf(quote, previousOffset.coerceAtLeast(0))
        require(offset >= previousOffset && offset >= 0)
        previousOffset = offset
        // The basis text must match exactly one storageKey; no match or several matches throws.
        val basis = DreamFeelingBasis.entries.single { it.storageKey == obj.boundedText("basis", 16) }
        DreamEmotionStep(
            obj.boundedText("feeling", 80),
            obj.boundedText("situation", 200),
            quote,
            basis
        )
    }
    // When wakingReflection is null, the source is empty and no non-blank quote can match it, so
    // wakingFeelings must then be an empty array.
    val waking = progression.objects("wakingFeelings", 5).map { obj ->
        obj.exactKeys("label", "quote")
        DreamWakingFeeling(
            obj.boundedText("label", 80),
            obj.validateQuote("quote", request.wakingReflection.orEmpty())
        )
    }
    // The key is guaranteed present by exactKeys. JSON null yields no comparison, and any other
    // value must be an object.
    val comparison = root.get("comparison").takeUnless { it.isJsonNull }?.asJsonObject?.let { obj ->
        require(request.approvedDreams.isNotEmpty())
        obj.exactKeys("similarities", "differences")
        fun findings(key: String): List<DreamComparisonFinding> = obj.objects(key, 3).map { item ->
            item.exactKeys("text", "currentQuote", "priorRef", "priorQuote")
            val ref = item.boundedText("priorRef", 32)
            // priorRef must name exactly one approved dream, whose excerpt is then the source for
            // priorQuote.
            val prior = request.approvedDreams.single { it.ref == ref }
            DreamComparisonFinding(
                item.boundedText("text", 600),
                item.validateQuote("currentQuote", request.narrative),
                ref,
                item.validateQuote("priorQuote", prior.excerpt)
            )
        }
        DreamAiComparison(findings("similarities"), findings("differences"))
    }
    // Together with the check inside the block, a comparison is present exactly when approved
    // dreams exist.
    require(request.approvedDreams.isEmpty() || comparison != null)
    return DreamAiResult(
        summary = root.boundedText("summary", 1_000),
        themes = emptyList(),
        emotions = emptyList(),
        reflectionQuestions = emptyList(),
        explainedThemes = themes,
        reflectionQuestion = root.boundedText("reflectionQuestion", 300),
        emotionalProgression = DreamEmotionalProgression(steps, waking),
        comparison = comparison
    )
}
