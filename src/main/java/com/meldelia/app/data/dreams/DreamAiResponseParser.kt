/*
 * Checks a model's raw JSON reply against a fixed contract and turns it into a DreamAiResult,
 * returning null on any failure instead of throwing. The public parse checks the size, hands the
 * text to strictDreamJson, and then routes by whether the root has "explainedThemes": those
 * replies go to parseStructuredDreamResponse, and all others are re-read by parseStrict's
 * streaming reader. parseStrict walks a single object and delegates arrays to readFindings and
 * readQuestions, and every string to readBoundedString, which enforce item counts and code-point
 * lengths. Each breach throws InvalidDreamAiResponse through invalid or invalidIf.
 */
package com.meldelia.app.data.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiFinding
import com.meldelia.app.core.analysis.dreams.DreamAiRequest
import com.meldelia.app.core.analysis.dreams.DreamAiResult
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader

/** Strict runtime contract for dream AI responses. */
class DreamAiResponseParser {
    fun parse(raw: String, narrative: String): DreamAiResult? =
        parse(raw, DreamAiRequest(narrative, null))

    fun parse(raw: String, request: DreamAiRequest): DreamAiResult? {
        // The limit counts UTF-16 chars, so a 30,001-char reply is rejected before any JSON work.
        if (raw.length > MAX_RAW_CHARACTERS) return null
        return try {
            val root = strictDreamJson(raw)
            if (root.has("explainedThemes")) {
                parseStructuredDreamResponse(root, request)
            } else {
                // Flat responses are held to a tighter size limit.
                if (raw.length > 20_000) return null
                parseStrict(raw, request.narrative)
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Decode one JSON value and reject duplicate names or structural variation anywhere. */
    private fun parseStrict(raw: String, narrative: String): DreamAiResult {
        // STRICT makes the reader reject syntax that lenient parsing would accept.
        val reader = JsonReader(StringReader(raw)).apply { strictness = Strictness.STRICT }
        // Each field starts null so that a repeated name can be caught by the checks below, and a
        // missing one can be caught at construction.
        var summary: String? = null
        var themes: List<DreamAiFinding>? = null
        var emotions: List<DreamAiFinding>? = null
        var questions: List<String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                SUMMARY -> {
                    invalidIf(summary != null)
                    summary = readBoundedString(reader, MAX_SUMMARY_CODE_POINTS)
                }
                THEMES -> {
                    invalidIf(themes != null)
                    themes = readFindings(reader, narrative)
                }
                EMOTIONS -> {
                    invalidIf(emotions != null)
                    emotions = readFindings(reader, narrative)
                }
                QUESTIONS -> {
                    invalidIf(questions != null)
                    questions = readQuestions(reader)
                }
                else -> invalid()
            }
        }
        reader.endObject()
        // This rejects anything after the closing brace, such as a second object.
        invalidIf(reader.peek() != JsonToken.END_DOCUMENT)

        // All four keys are required, but empty arrays pass, so themes = [] is valid.
        return DreamAiResult(
            summary = summary ?: invalid(),
            themes = themes ?: invalid(),
            emotions = emotions ?: invalid(),
            reflectionQuestions = questions ?: invalid(),
        )
    }

    private fun readFindings(reader: JsonReader, narrative: String): List<DreamAiFinding> {
        invalidIf(reader.peek() != JsonToken.BEGIN_ARRAY)
        val value = mutableListOf<DreamAiFinding>()
        reader.beginArray()
        while (reader.hasNext()) {
            // The check runs before each add, so five findings pass and a sixth element fails
            // before it is read.
            invalidIf(value.size == MAX_FINDINGS)
            value += readFinding(reader, narrative)
        }
        reader.endArray()
        return value
    }

    private fun readFinding(reader: JsonReader, narrative: String): DreamAiFinding {
        invalidIf(reader.peek() != JsonToken.BEGIN_OBJECT)
        var label: String? = null
        var evidence: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                LABEL -> {
                    invalidIf(label != null)
                    label = readBoundedString(reader, MAX_LABEL_CODE_POINTS)
                }
                EVIDENCE -> {
                    invalidIf(evidence != null)
                    evidence = readBoundedString(reader, MAX_EVIDENCE_CODE_POINTS)
                }
                else -> invalid()
            }
        }
        reader.endObject()
        val exactEvidence = evidence ?: invalid()
        // Evidence must occur verbatim and case-sensitively in the narrative; "red door" fails
        // against text containing only "Red door".
        invalidIf(!narrative.contains(exactEvidence))
        // The label is checked only after the evidence, and a finding without one is invalid.
        return DreamAiFinding(label ?: invalid(), exactEvidence)
    }

    private fun readQuestions(reader: JsonReader): List<String> {
        invalidIf(reader.peek() != JsonToken.BEGIN_ARRAY)
        val value = mutableListOf<String>()
        reader.beginArray()
        while (reader.hasNext()) {
            // The same pre-add check applies here, so at most three questions are accepted.
            invalidIf(value.size == MAX_QUESTIONS)
            value += readBoundedString(reader, MAX_QUESTION_CODE_POINTS)
        }
        reader.endArray()
        return value
    }

    private fun readBoundedString(reader: JsonReader, maxCodePoints: Int): String {
        // A JSON null or a number is not a STRING token, so it is rejected rather than coerced.
        invalidIf(reader.peek() != JsonToken.STRING)
        val value = reader.nextString()
        invalidIf(value.isBlank())
        // Length counts code points, so a label of 80 emoji (160 chars) still fits within 80.
        val codePoints = value.codePointCount(0, value.length)
        invalidIf(codePoints !in 1..maxCodePoints)
        return value
    }

    private companion object {
        const val MAX_RAW_CHARACTERS = 30_000
        const val MAX_SUMMARY_CODE_POINTS = 1_000
        const val MAX_LABEL_CODE_POINTS = 80
        const val MAX_EVIDENCE_CODE_POINTS = 500
        const val MAX_QUESTION_CODE_POINTS = 300
        const val MAX_FINDINGS = 5
        const val MAX_QUESTIONS = 3

        const val SUMMARY = "summary"
        const val THEMES = "themes"
        const val EMOTIONS = "emotions"
        const val QUESTIONS = "reflectionQuestions"
        const val LABEL = "label"
        const val EVIDENCE = "evidence"
    }
}

/**
 * Returning Nothing lets callers use invalid() after ?: in any typed position.
 */
private fun invalid(): Nothing = throw InvalidDreamAiResponse()

private fun invalidIf(condition: Boolean) {
    if (condition) invalid()
}
