/*
 * Turns a model reply into one of four fixed English sentences, or into null when anything in the
 * reply is off. The reply must be a strict JSON object with exactly one string "kind" and one
 * string "focus". parse reads it with Gson's JsonReader and render dispatches on kind. Only
 * exact_shared_word uses focus: the focus must pass validatedFocusTokens and occur as a whole word
 * in both request texts. The other kinds need an empty focus and build their text only from
 * request fields, and any exception in parsing or rendering yields null.
 */
package com.meldelia.app.data.spotlight

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceText
import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.core.analysis.semantic.ReasonCode
import com.meldelia.app.core.analysis.semantic.Specificity
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRequest
import com.meldelia.app.core.model.TimeGapCategory
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.text.Normalizer
import java.util.Locale

class DataSpotlightResponseParser(
    private val focusSafety: CommonOccurrenceExplanation = CommonOccurrenceExplanation(64),
) {

    fun parse(
        raw: String,
        request: DataSpotlightRequest,
    ): String? {
        return try {
            // The cap counts code points, not UTF-16 chars, so 300 emoji (600 chars) still pass
            // the 512 limit.
            if (raw.codePointCount(0, raw.length) > MAX_RESPONSE_CODE_POINTS) return null
            val reader = JsonReader(StringReader(raw)).apply {
                // Strict mode rejects lenient syntax such as unquoted names or single-quoted
                // strings.
                strictness = Strictness.STRICT
            }

            var kind: String? = null
            var focus: String? = null
            var sawKind = false
            var sawFocus = false

            reader.beginObject()
            while (reader.hasNext()) {
                // Every key other than the two known ones rejects the whole reply.
                when (reader.nextName()) {
                    KIND_KEY -> {
                        // Peeking first matters because nextString would coerce a number to text.
                        // A repeated key, or a null, number or nested value, ends in null.
                        if (sawKind || reader.peek() != JsonToken.STRING) return null
                        sawKind = true
                        kind = reader.nextString()
                    }
                    FOCUS_KEY -> {
                        if (sawFocus || reader.peek() != JsonToken.STRING) return null
                        sawFocus = true
                        focus = reader.nextString()
                    }
                    else -> return null
                }
            }
            reader.endObject()

            // Anything after the closing brace, whether peek returns a token or throws, gives
            // null, as does a missing key.
            if (reader.peek() != JsonToken.END_DOCUMENT || !sawKind || !sawFocus) {
                return null
            }

            // Neither requireNotNull can fail, because each seen flag is set together with its
            // value.
            render(requireNotNull(kind), requireNotNull(focus), request)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Kind matching is exact and case-sensitive. An unknown kind renders nothing.
     */
    private fun render(
        kind: String,
        focus: String,
        request: DataSpotlightRequest,
    ): String? =
        when (kind) {
            EXACT_SHARED_WORD -> renderExactSharedWord(focus, request)
            SPECIFIC_WORDING -> renderSpecificWording(focus, request)
            RECORDED_TIMING -> renderRecordedTiming(focus, request)
            UNUSUAL_OVERLAP -> renderUnusualOverlap(focus, request)
            else -> null
        }

    private fun renderExactSharedWord(
        focus: String,
        request: DataSpotlightRequest,
    ): String? {
        val tokens = validatedFocusTokens(focus) ?: return null
        // Only one word is accepted. "ice cream" yields two tokens and is rejected, but
        // "well-known" counts as one.
        if (tokens.size != 1) return null
        // The structured analysis must already report an exact word or phrase match before the
        // word is quoted.
        val supported = request.structuredAnalysis.reasonCodes.any {
            it == ReasonCode.EXACT_WORD_MATCH || it == ReasonCode.EXACT_PHRASE_MATCH
        }
        // The focus must be a bounded word in both the trigger text and the matching text,
        // compared after NFC and root lowercasing.
        if (!supported ||
            !containsBoundedLiteral(request.triggerText, focus) ||
            !containsBoundedLiteral(request.matchingText, focus)
        ) {
            return null
        }
        // The focus is inserted with its original casing. Only validatedFocusTokens limits what
        // text can appear here.
        return "The exact word \"$focus\" appears in both the recorded trigger and matching event. " +
            "The overlap is notable."
    }

    private fun renderSpecificWording(
        focus: String,
        request: DataSpotlightRequest,
    ): String? {
        // Any focus, even a single space, rejects this kind.
        if (focus.isNotEmpty()) return null
        // Only the two highest specificity levels render. Every other value gives null.
        val specificity = when (request.structuredAnalysis.matchSpecificity) {
            Specificity.SPECIFIC -> "specific"
            Specificity.VERY_SPECIFIC -> "very specific"
            else -> return null
        }
        return "The structured analysis marks the matching wording as $specificity. " +
            "The recorded overlap remains descriptive, not causal."
    }

    private fun renderRecordedTiming(
        focus: String,
        request: DataSpotlightRequest,
    ): String? {
        // The reply is rejected when the request's time gap key equals the Unspecified category's
        // storage key.
        if (focus.isNotEmpty() ||
            request.timeGapKey == TimeGapCategory.Unspecified.storageKey
        ) {
            return null
        }
        return "The entry records timing context for this overlap. " +
            "The relationship remains descriptive, not causal."
    }

    private fun renderUnusualOverlap(
        focus: String,
        request: DataSpotlightRequest,
    ): String? {
        if (focus.isNotEmpty()) return null
        // Only the three unusual levels render. Any other expectedness gives null.
        val level = when (request.deterministicMetrics.expectedness) {
            Expectedness.MODERATELY_UNUSUAL -> "moderately unusual"
            Expectedness.UNUSUAL -> "unusual"
            Expectedness.HIGHLY_UNUSUAL -> "highly unusual"
            else -> return null
        }
        return "The deterministic metrics classify the recorded overlap as $level. " +
            "The relationship remains descriptive, not causal."
    }

    private fun validatedFocusTokens(focus: String): List<String>? {
        // Blank text and leading or trailing whitespace are rejected.
        if (focus.isBlank() || focus != focus.trim()) return null
        if (focus.codePointCount(0, focus.length) > MAX_FOCUS_CODE_POINTS) return null
        val normalized = Normalizer.normalize(focus, Normalizer.Form.NFKC)
        // The focus must already be in NFKC form. For example, the ligature "ﬁ" normalizes to
        // "fi", so a focus containing it is rejected.
        if (normalized != focus) return null
        val canonical = normalized.lowercase(Locale.ROOT)
        // The lowercased form must be words joined by single spaces. It must also contain no
        // digits, symbols, control or format characters, or non-Latin letters.
        if (!FOCUS_PATTERN.matches(canonical) || containsUnsupportedCodePoint(canonical)) return null
        // Accents are stripped before the safety checks, so "caúse" becomes "cause" and is caught
        // by the word lists.
        val skeleton = safetySkeleton(canonical)
        // All three checks run on the skeleton, and failing any one rejects the focus.
        if (!focusSafety.isSafe(skeleton) ||
            CommonOccurrenceText.contentTokens(skeleton).isEmpty() ||
            UNSAFE_FOCUS.any { it.containsMatchIn(skeleton) }
        ) {
            return null
        }
        // Words come from the lowercased form, so the count matches FOCUS_PATTERN's
        // space-separated words.
        return WORD_PATTERN.findAll(canonical).map { it.value }.toList()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Scans every occurrence and restarts one char later, so a rejected hit does not hide a later
     * one. For value "cats cat" and focus "cat", the hit at 0 is followed by "s" and fails. The
     * hit at 5 ends the string and succeeds.
     */
    private fun containsBoundedLiteral(
        value: String,
        focus: String,
    ): Boolean {
        val normalizedValue = normalize(value)
        val normalizedFocus = normalize(focus)
        var start = normalizedValue.indexOf(normalizedFocus)
        while (start >= 0) {
            val end = start + normalizedFocus.length
            val beforeBoundary = start == 0 ||
                !isWordCodePoint(normalizedValue.codePointBefore(start))
            val afterBoundary = end == normalizedValue.length ||
                !isWordCodePoint(normalizedValue.codePointAt(end))
            if (beforeBoundary && afterBoundary) return true
            start = normalizedValue.indexOf(normalizedFocus, start + 1)
        }
        return false
    }

    /**
     * Marks, connectors, dashes, format characters and both apostrophes count as word characters.
     * So "cat" is not a bounded match in "cat-like" or "cat's".
     */
    private fun isWordCodePoint(codePoint: Int): Boolean {
        val type = Character.getType(codePoint)
        return Character.isLetterOrDigit(codePoint) ||
            type in COMBINING_MARK_TYPES ||
            type == Character.CONNECTOR_PUNCTUATION.toInt() ||
            type == Character.DASH_PUNCTUATION.toInt() ||
            type == Character.FORMAT.toInt() ||
            codePoint == APOSTROPHE ||
            codePoint == CURLY_APOSTROPHE
    }

    /**
     * Both sides get the same NFC form and root lowercasing, so composed and decomposed accents
     * compare equal.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFC).lowercase(Locale.ROOT)

    // Decomposes the text and strips combining marks code point by code point.
    private fun safetySkeleton(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFKD)
        val builder = StringBuilder(normalized.length)
        var index = 0
        while (index < normalized.length) {
            val codePoint = normalized.codePointAt(index)
            if (Character.getType(codePoint) !in COMBINING_MARK_TYPES) {
                builder.appendCodePoint(codePoint)
            }
            // Stepping by charCount keeps surrogate pairs whole.
            index += Character.charCount(codePoint)
        }
        // Lowercasing again covers any case that decomposition exposes.
        return builder.toString().lowercase(Locale.ROOT)
    }

    /**
     * Because && binds tighter than ||, the mark test and the letter test are separate
     * alternatives. Marks pass only in the Inherited or Latin scripts, and letters only in Latin.
     */
    private fun containsUnsupportedCodePoint(value: String): Boolean =
        value.codePoints().anyMatch { codePoint ->
            val type = Character.getType(codePoint)
            type == Character.CONTROL.toInt() ||
                type == Character.FORMAT.toInt() ||
                type == Character.LINE_SEPARATOR.toInt() ||
                type == Character.PARAGRAPH_SEPARATOR.toInt() ||
                type == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
                type == Character.LETTER_NUMBER.toInt() ||
                type == Character.OTHER_NUMBER.toInt() ||
                type == Character.MATH_SYMBOL.toInt() ||
                type == Character.CURRENCY_SYMBOL.toInt() ||
                type == Character.MODIFIER_SYMBOL.toInt() ||
                type == Character.OTHER_SYMBOL.toInt() ||
                type in COMBINING_MARK_TYPES &&
                Character.UnicodeScript.of(codePoint) !in ALLOWED_MARK_SCRIPTS ||
                Character.isLetter(codePoint) &&
                Character.UnicodeScript.of(codePoint) != Character.UnicodeScript.LATIN
        }

    companion object {
        /**
         * The cap is measured in code points by parse.
         */
        private const val MAX_RESPONSE_CODE_POINTS = 512
        private const val MAX_FOCUS_CODE_POINTS = 64
        private const val KIND_KEY = "kind"
        private const val FOCUS_KEY = "focus"
        private const val EXACT_SHARED_WORD = "exact_shared_word"
        private const val SPECIFIC_WORDING = "specific_wording"
        private const val RECORDED_TIMING = "recorded_timing"
        private const val UNUSUAL_OVERLAP = "unusual_overlap"
        /**
         * These mark categories are shared by the word-character test, the skeleton builder and
         * the unsupported check.
         */
        private val COMBINING_MARK_TYPES = setOf(
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            Character.NON_SPACING_MARK.toInt(),
        )
        private val ALLOWED_MARK_SCRIPTS = setOf(
            Character.UnicodeScript.INHERITED,
            Character.UnicodeScript.LATIN,
        )
        private const val APOSTROPHE = '\''.code
        /**
         * The curly apostrophe is accepted wherever the straight one is.
         */
        private const val CURLY_APOSTROPHE = '\u2019'.code
        /**
         * Each segment starts with a letter, and segments join through a straight apostrophe,
         * curly apostrophe or hyphen. So "-ish", "can't-" and a doubled hyphen all fail.
         */
        private const val WORD = "\\p{L}[\\p{L}\\p{M}]*" +
            "(?:['’\\-]\\p{L}[\\p{L}\\p{M}]*)*"
        private val WORD_PATTERN = Regex(WORD)
        /**
         * Words are separated by exactly one ASCII space.
         */
        private val FOCUS_PATTERN = Regex("$WORD(?: $WORD)*")
        /**
         * The lists hold causal verbs, supernatural terms and quantity or number words. They are
         * matched as whole words, case-insensitively, against the accent-free skeleton, and any
         * hit rejects the focus.
         */
        private val UNSAFE_FOCUS = listOf(
            Regex(
                "\\b(?:affect(?:ed|ing|s)?|because|caus(?:e|ed|es|ing|al(?:ly)?|ation)|" +
                    "compel(?:led|ling|s)?|consequence|creat(?:e|ed|es|ing)|determin(?:e|ed|es|ing)|" +
                    "driv(?:e|en|es|ing)|drove|due|explain(?:ed|ing|s)?|forc(?:e|ed|es|ing)|from|" +
                    "generat(?:e|ed|es|ing)|influenc(?:e|ed|es|ing)|led|leads|leading|" +
                    "ma(?:de|ke|kes|king)|originat(?:e|ed|es|ing)|owing|produc(?:e|ed|es|ing)|" +
                    "prompt(?:ed|ing|s)?|responsible|result(?:ed|s|ing)?|spark(?:ed|ing|s)?|" +
                    "trigger(?:ed|ing|s)?|yield(?:ed|ing|s)?)\\b",
                RegexOption.IGNORE_CASE,
            ),
            Regex(
                "\\b(?:angels?|cosmic|deity|destiny|divine|fate|god|higher power|" +
                    "paranormal|psychic|spirits?|supernatural|telepathy|universe)\\b",
                RegexOption.IGNORE_CASE,
            ),
            Regex(
                "\\b(?:billion|dozens?|few|hundred|many|million|multiple|odds|percent|" +
                    "probability|several|thousand|zero|one|two|three|four|five|six|seven|eight|nine|" +
                    "ten|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety)\\b",
                RegexOption.IGNORE_CASE,
            ),
        )
    }
}
