/*
 * Converts dream AI requests, results, interpretation feedback and saved reflections to and from
 * JSON with Gson. DreamFeature and DreamInterpretationFit are written as their storage keys, not
 * as enum names. The request and feedback encoders validate before writing. Every decoder runs
 * inside readStored, parses through strictDreamJson, maps the JSON to models and validates them,
 * then re-serializes and demands an identical tree. Any failure on read therefore surfaces as
 * StorageException.CorruptData. Feedback and reflections share one stored document that two
 * separate decoders read.
 */
package com.meldelia.app.data.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiRequest
import com.meldelia.app.core.analysis.dreams.DreamAiResult
import com.meldelia.app.core.analysis.dreams.DreamFeature
import com.meldelia.app.core.analysis.dreams.DreamInterpretationFeedback
import com.meldelia.app.core.analysis.dreams.DreamInterpretationFit
import com.meldelia.app.core.analysis.dreams.DreamSavedReflection
import com.meldelia.app.data.repository.StorageException
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.time.ZoneId
import java.util.UUID

class DreamAiJournalCodec {
    /**
     * With these adapters both enums read and write as their storageKey strings, and an unknown
     * key on read throws.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(DreamFeature::class.java, keyAdapter(DreamFeature.entries) { it.storageKey })
        .registerTypeAdapter(DreamInterpretationFit::class.java, keyAdapter(DreamInterpretationFit.entries) { it.storageKey })
        .create()

    fun encodeRequest(request: DreamAiRequest): String {
        validateRequest(request)
        return gson.toJson(request)
    }

    fun decodeRequest(raw: String): DreamAiRequest = readStored {
        val root = strictDreamJson(raw, 120_000)
        val request = gson.fromJson(root, DreamAiRequest::class.java)
        validateRequest(request)
        // Round-trip check: the decoded request must re-serialize to exactly the parsed tree, so
        // unknown fields or values that come back differently fail the read.
        require(gson.toJsonTree(request) == root)
        request
    }

    private fun validateRequest(request: DreamAiRequest) {
        require(request.isValidDreamAiRequest())
        request.approvedDreams.forEach { candidate ->
            require(isDreamUuid(candidate.entryId) && candidate.contentFingerprint.matches(Regex("[0-9a-f]{64}")))
            require(candidate.title.validText(200))
            // ZoneId.of throws for a malformed or unknown zone id, which rejects the request even
            // though the result is discarded.
            ZoneId.of(candidate.eventZoneId)
            // A candidate must share between one and DreamFeature.entries.size passages, and no
            // feature may appear twice.
            require(candidate.sharedPassages.isNotEmpty() && candidate.sharedPassages.size <= DreamFeature.entries.size)
            require(candidate.sharedPassages.map { it.feature }.distinct().size == candidate.sharedPassages.size)
            candidate.sharedPassages.forEach {
                // Quotes must appear verbatim as substrings: the current quote in the request
                // narrative and the prior quote in this candidate's excerpt.
                require(it.currentQuote.validText(500) && it.currentQuote in request.narrative)
                require(it.priorQuote.validText(500) && it.priorQuote in candidate.excerpt)
            }
        }
        request.personalAssociations.forEach { require(isDreamUuid(it.id)) }
    }

    fun encodeResponse(result: DreamAiResult): String {
        // Whether reflectionQuestion is null chooses the output shape: the list form with themes,
        // emotions and reflectionQuestions, or the reflective form with explained themes, a single
        // question, the emotional progression and a comparison.
        val body = if (result.reflectionQuestion == null) {
            linkedMapOf("summary" to result.summary, "themes" to result.themes, "emotions" to result.emotions, "reflectionQuestions" to result.reflectionQuestions)
        } else {
            linkedMapOf("summary" to result.summary, "explainedThemes" to result.explainedThemes, "reflectionQuestion" to result.reflectionQuestion, "emotionalProgression" to mapOf("steps" to result.emotionalProgression.steps.map { step -> mapOf("feeling" to step.feeling, "situation" to step.situation, "quote" to step.quote, "basis" to step.basis.storageKey) }, "wakingFeelings" to result.emotionalProgression.wakingFeelings), "comparison" to result.comparison)
        }
        // Gson drops null map values by default, so a null comparison would be missing from this
        // output.
        var encoded = gson.toJson(body)
        if (result.reflectionQuestion != null && result.comparison == null) {
            // The reflection case keeps an explicit comparison:null.
            val tree = JsonParser.parseString(encoded).asJsonObject
            tree.add("comparison", JsonNull.INSTANCE)
            encoded = tree.toString()
        }
        return encoded
    }

    fun encodeFeedback(
        feedback: List<DreamInterpretationFeedback>,
        reflections: List<DreamSavedReflection> = emptyList(),
    ): String {
        validateReflections(reflections)
        validateFeedback(feedback)
        // Both lists are written under fixed keys, so decodeFeedback and decodeReflections can
        // each read the same string.
        return gson.toJson(mapOf("feedback" to feedback, "reflections" to reflections))
    }

    fun decodeFeedback(raw: String): List<DreamInterpretationFeedback> = readStored {
        val root = strictDreamJson(raw, 2_000_000)
        // The only accepted key sets are feedback alone or feedback plus reflections; any other
        // set counts as corrupt.
        require(root.keySet() == setOf("feedback") || root.keySet() == setOf("feedback", "reflections"))
        val decoded = root.getAsJsonArray("feedback").map {
            gson.fromJson(it, DreamInterpretationFeedback::class.java)
        }
        validateFeedback(decoded)
        require(gson.toJsonTree(decoded) == root["feedback"])
        decoded
    }

    fun decodeReflections(raw: String): List<DreamSavedReflection> = readStored {
        val root = strictDreamJson(raw, 2_000_000)
        require(root.keySet() == setOf("feedback") || root.keySet() == setOf("feedback", "reflections"))
        // A document that holds only feedback yields an empty reflection list.
        if (!root.has("reflections")) emptyList() else {
            val decoded = root.getAsJsonArray("reflections").map {
                gson.fromJson(it, DreamSavedReflection::class.java)
            }
            validateReflections(decoded)
            require(gson.toJsonTree(decoded) == root["reflections"])
            decoded
        }
    }

    private fun validateReflections(reflections: List<DreamSavedReflection>) {
        // Each analysisId may appear once. The answer limit counts code points, so an answer of
        // 2000 emoji has a length of 4000 and still passes.
        require(reflections.map { it.analysisId }.distinct().size == reflections.size)
        for (reflection in reflections) {
            require(isDreamUuid(reflection.analysisId) && reflection.reflection.question.validText(300))
            require(reflection.reflection.answer.codePointCount(0, reflection.reflection.answer.length) <= 2000)
        }
    }

    private fun validateFeedback(feedback: List<DreamInterpretationFeedback>) {
        // Entries are keyed by the pair of analysisId and themeIndex, so two entries for the same
        // theme of one analysis are rejected. themeIndex must be 0 through 4.
        require(feedback.map { it.analysisId to it.themeIndex }.distinct().size == feedback.size)
        feedback.forEach {
            require(isDreamUuid(it.analysisId) && it.themeIndex in 0 until 5)
            require(it.correction.codePointCount(0, it.correction.length) <= 2000)
        }
    }

    /**
     * Writes a value as its key string. On read it accepts only a JSON string that matches exactly
     * one value's key, and single throws when nothing matches.
     */
    private fun <T> keyAdapter(values: List<T>, key: (T) -> String) = object : JsonSerializer<T>, JsonDeserializer<T> {
        override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext) = JsonPrimitive(key(src))
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
            require(json.isJsonPrimitive && json.asJsonPrimitive.isString)
            return values.single { key(it) == json.asString }
        }
    }
}

/**
 * True only when the input equals the lowercase, hyphenated form that UUID.toString produces.
 * Uppercase input therefore fails, and a parse exception gives false instead of propagating.
 */
fun isDreamUuid(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

/**
 * Replaces any Exception from block, including require failures, with CorruptData. The original
 * exception is not attached as the cause.
 */
inline fun <T> readStored(block: () -> T): T = try {
    block()
} catch (e: Exception) {
    throw StorageException.CorruptData()
}
