/*
 * Checks a raw JSON response against one of two fixed shapes, classification or explanation, in a
 * single forward pass, and returns Accepted or the first Rejected reason without building any
 * values. inspect picks the root object kind, parseObject and parseArray recurse by kind, and
 * parsePropertyValue maps each allowed key to the parser for its value. readBoundedString enforces
 * JSON string grammar and counts decoded code points against a limit for each field. All the
 * parsers share one Cursor, whose index only moves forward and whose rejection keeps the first
 * failure found, so a string-length failure is never replaced by a generic malformed result.
 */
package com.meldelia.app.data.deepscan

object DeepScanJsonPreflight{
    /**
     * A new Cursor is made for each call, so the object holds no parse state between calls.
     */
    fun inspect(
        raw: String,
        shape: DeepScanResponseShape,
    ): DeepScanJsonPreflightResult = Cursor(raw).inspect(shape)

    /**
     * Meant for a single use: index is never reset and rejection is only ever set, never cleared.
     */
    private class Cursor(private val raw: String){
        private var index = 0
        // Stays null while parsing succeeds; once set, every parser on the failing path returns
        // false without overwriting it.
        private var rejection: DeepScanJsonPreflightResult.Rejected? = null

        fun inspect(shape: DeepScanResponseShape): DeepScanJsonPreflightResult{
            skipWhitespace()
            val parsed = when(shape){
                DeepScanResponseShape.CLASSIFICATION -> parseObject(ObjectKind.CLASSIFICATION_ROOT)
                DeepScanResponseShape.EXPLANATION -> parseObject(ObjectKind.EXPLANATION_ROOT)
            }
            skipWhitespace()
            // The whole input must be used up, so `{"classifications":[]} x` parses the root but
            // stops at x and is rejected.
            if(parsed && index == raw.length) return DeepScanJsonPreflightResult.Accepted
            // This covers the case where the root parsed but trailing data remains, and no
            // rejection was recorded yet.
            if(rejection == null) rejectMalformed()
            return requireNotNull(rejection)
        }

        private fun parseObject(kind: ObjectKind): Boolean{
            if(!consume('{')) return rejectMalformed()
            skipWhitespace()
            // `{}` is accepted for every kind, so no key is required here.
            if(consume('}')) return true
            // Reject comments, trailing commas, unquoted names,
            // and missing separators before opaque fields become domain values.
            while(true){
                // A null here means a rejection was already recorded, possibly STRING_TOO_LONG for
                // the name, so it is not replaced.
                val key = readPropertyName() ?: return false
                skipWhitespace()
                if(!consume(':')) return rejectMalformed()
                skipWhitespace()
                if(!parsePropertyValue(kind, key)) return false
                skipWhitespace()
                if(consume('}')) return true
                // Only `}` or `,` may follow a value, so `{"title":"a" "explanation":"b"}` is
                // rejected at the second quote.
                if(!consume(',')) return rejectMalformed()
                // After a comma the loop goes straight to readPropertyName, whose opening-quote
                // check rejects a following `}`.
                skipWhitespace()
            }
        }

        // A key that is known but not allowed in this kind of object falls to else and is
        // malformed; for example, title inside a classification item is rejected. Values may only
        // be strings, arrays, or null for topCandidateId, so numbers, booleans and other nested
        // objects are rejected.
        private fun parsePropertyValue(kind: ObjectKind, key: JsonKey): Boolean = when(kind){
            ObjectKind.CLASSIFICATION_ROOT -> when(key){
                JsonKey.CLASSIFICATIONS -> parseArray(ArrayKind.CLASSIFICATIONS)
                else -> rejectMalformed()
            }
            ObjectKind.CLASSIFICATION_ITEM -> when(key){
                JsonKey.CANDIDATE_ID -> readBoundedString(
                    DeepScanJsonStringSlot.CANDIDATE_ID,
                    128,
                ) != null
                // These three fields share the ENUM_VALUE slot and the 64-code-point limit; only
                // their length is checked, not which words they hold.
                JsonKey.RELEVANCE,
                JsonKey.CONFIDENCE,
                JsonKey.RELATIONSHIP_KIND -> readBoundedString(
                    DeepScanJsonStringSlot.ENUM_VALUE,
                    64,
                ) != null
                JsonKey.ALTERNATIVE_KINDS -> parseArray(ArrayKind.ALTERNATIVE_KINDS)
                else -> rejectMalformed()
            }
            ObjectKind.EXPLANATION_ROOT -> when(key){
                // This is the only place in the grammar where a null literal is accepted.
                JsonKey.TOP_CANDIDATE_ID -> parseNullableCandidateId()
                JsonKey.EXPLANATIONS -> parseArray(ArrayKind.EXPLANATIONS)
                JsonKey.OVERALL_LIMITATIONS -> parseArray(ArrayKind.LIMITATIONS)
                else -> rejectMalformed()
            }
            ObjectKind.EXPLANATION_ITEM -> when(key){
                JsonKey.CANDIDATE_ID -> readBoundedString(
                    DeepScanJsonStringSlot.CANDIDATE_ID,
                    128,
                ) != null
                JsonKey.TITLE -> readBoundedString(
                    DeepScanJsonStringSlot.TITLE,
                    160,
                ) != null
                JsonKey.EXPLANATION -> readBoundedString(
                    DeepScanJsonStringSlot.EXPLANATION,
                    4000,
                ) != null
                JsonKey.ALTERNATIVE_EXPLANATION -> readBoundedString(
                    DeepScanJsonStringSlot.ALTERNATIVE_EXPLANATION,
                    4000,
                ) != null
                JsonKey.LIMITATIONS -> parseArray(ArrayKind.LIMITATIONS)
                else -> rejectMalformed()
            }
        }

        private fun parseNullableCandidateId(): Boolean{
            // The null is matched by prefix, so `nullx` consumes null and is then rejected at the
            // separator check that follows.
            if(raw.startsWith(NULL_LITERAL, index)){
                index += NULL_LITERAL.length
                return true
            }
            return readBoundedString(
                DeepScanJsonStringSlot.CANDIDATE_ID,
                128,
            ) != null
        }

        // This follows the same pattern as parseObject, but every element must match the type
        // fixed by kind; `[]` is accepted, and a trailing comma fails because the element parser
        // expects `{` or `"`.
        private fun parseArray(kind: ArrayKind): Boolean{
            if(!consume('[')) return rejectMalformed()
            skipWhitespace()
            if(consume(']')) return true
            while(true){
                val parsed = when(kind){
                    ArrayKind.CLASSIFICATIONS -> parseObject(ObjectKind.CLASSIFICATION_ITEM)
                    ArrayKind.ALTERNATIVE_KINDS -> readBoundedString(
                        DeepScanJsonStringSlot.ENUM_VALUE,
                        64,
                    ) != null
                    ArrayKind.EXPLANATIONS -> parseObject(ObjectKind.EXPLANATION_ITEM)
                    ArrayKind.LIMITATIONS -> readBoundedString(
                        DeepScanJsonStringSlot.LIMITATION,
                        1000,
                    ) != null
                }
                // The element parser has already recorded the rejection.
                if(!parsed) return false
                skipWhitespace()
                if(consume(']')) return true
                if(!consume(',')) return rejectMalformed()
                skipWhitespace()
            }
        }

        // Names go through the same string check under the PROPERTY_NAME slot, so a name over 64
        // code points reports STRING_TOO_LONG rather than malformed.
        private fun readPropertyName(): JsonKey?{
            val token = readBoundedString(
                DeepScanJsonStringSlot.PROPERTY_NAME,
                64,
            ) ?: return null
            JsonKey.entries.forEach { key ->
                if(token.decodedEquals(raw, key.encodedName)) return key
            }
            rejectMalformed()
            return null
        }

        private fun readBoundedString(
            slot: DeepScanJsonStringSlot,
            maximumCodePoints: Int,
        ): JsonStringToken?{
            if(!consume('"')){
                rejectMalformed()
                return null
            }
            val contentStart = index
            var decodedCodePoints = 0

            while(index < raw.length){
                when(val character = raw[index++]){
                    '"' -> return JsonStringToken(contentStart, index - 1)
                    '\\' -> {
                        // A backslash as the last character of the input leaves nothing to escape.
                        if(index >= raw.length){
                            rejectMalformed()
                            return null
                        }
                        when(raw[index++]){
                            '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> {
                                decodedCodePoints++
                            }
                            'u' -> {
                                // A null result from readJsonHexCodeUnit is treated as malformed;
                                // index still points at the first of the four digits.
                                val first = raw.readJsonHexCodeUnit(index) ?: run {
                                    rejectMalformed()
                                    return null
                                }
                                index += UNICODE_ESCAPE_DIGITS
                                if(first.toChar().isHighSurrogate()){
                                    // The length check guards the reads at index and index + 1
                                    // before the backslash and u are tested.
                                    if(
                                        index + UNICODE_ESCAPE_LENGTH > raw.length ||
                                        raw[index] != '\\' ||
                                        raw[index + 1] != 'u'
                                    ){
                                        rejectMalformed()
                                        return null
                                    }
                                    // index + 2 skips the backslash and u to reach the four digits
                                    // of the second escape.
                                    val second = raw.readJsonHexCodeUnit(index + 2) ?: run {
                                        rejectMalformed()
                                        return null
                                    }
                                    if(!second.toChar().isLowSurrogate()){
                                        rejectMalformed()
                                        return null
                                    }
                                    index += UNICODE_ESCAPE_LENGTH
                                    decodedCodePoints++
                                }else if(first.toChar().isLowSurrogate()){
                                    rejectMalformed()
                                    return null
                                }else{
                                    decodedCodePoints++
                                }
                            }
                            else -> {
                                rejectMalformed()
                                return null
                            }
                        }
                    }
                    else -> {
                        // JSON does not allow raw control characters below 0x20 inside strings;
                        // they must be escaped.
                        if(character < JSON_CONTROL_CHARACTER_LIMIT.toChar()){
                            rejectMalformed()
                            return null
                        }
                        // A raw high surrogate must be followed by a raw low surrogate, and both
                        // are consumed as one code point.
                        if(character.isHighSurrogate()){
                            if(index >= raw.length || !raw[index].isLowSurrogate()){
                                rejectMalformed()
                                return null
                            }
                            index++
                            decodedCodePoints++
                        }else if(character.isLowSurrogate()){
                            rejectMalformed()
                            return null
                        }else{
                            decodedCodePoints++
                        }
                    }
                }
                // The count is checked after each character, so a string exactly at the limit
                // passes, and with a limit of 64 the 65th code point stops the scan at once.
                if(decodedCodePoints > maximumCodePoints){
                    // This is set directly with the slot and limit so the result can name the
                    // field that was too long.
                    rejection = DeepScanJsonPreflightResult.Rejected(
                        failure = DeepScanJsonPreflightFailure.STRING_TOO_LONG,
                        slot = slot,
                        maximumCodePoints = maximumCodePoints,
                    )
                    return null
                }
            }
            // Input ran out before the closing quote.
            rejectMalformed()
            return null
        }

        private fun skipWhitespace(){
            // Only these four JSON whitespace characters are skipped; any other space character
            // reaches a structural check and is rejected.
            while(index < raw.length && raw[index] in JSON_WHITESPACE){
                index++
            }
        }

        // Advances only on a match and returns false at the end of the input, which lets callers
        // test for optional tokens.
        private fun consume(expected: Char): Boolean{
            if(index < raw.length && raw[index] == expected){
                index++
                return true
            }
            return false
        }

        // Returns false so that callers can write `return rejectMalformed()`, and it keeps any
        // earlier rejection.
        private fun rejectMalformed(): Boolean{
            if(rejection == null){
                rejection = DeepScanJsonPreflightResult.Rejected(
                    DeepScanJsonPreflightFailure.MALFORMED_JSON,
                )
            }
            return false
        }
    }

    /**
     * Offsets into raw, built only by readBoundedString after its checks passed.
     */
    private data class JsonStringToken(
        val startIndex: Int,
        val endIndex: Int,
    ){
        /**
         * Decodes the token again, one code point at a time, and compares it with expected. The
         * unchecked reads and requireNotNull calls depend on readBoundedString having already
         * checked every escape and surrogate pair in this span.
         */
        fun decodedEquals(raw: String, expected: String): Boolean{
            var rawIndex = startIndex
            var expectedIndex = 0

            while(rawIndex < endIndex){
                val actual = when(raw[rawIndex++]){
                    '\\' -> when(raw[rawIndex++]){
                        '"' -> '"'.code
                        '\\' -> '\\'.code
                        '/' -> '/'.code
                        'b' -> '\b'.code
                        'f' -> '\u000C'.code
                        'n' -> '\n'.code
                        'r' -> '\r'.code
                        't' -> '\t'.code
                        'u' -> {
                            val first = requireNotNull(raw.readJsonHexCodeUnit(rawIndex))
                            rawIndex += UNICODE_ESCAPE_DIGITS
                            if(first.toChar().isHighSurrogate()){
                                // index + 2 skips the backslash and u of the low-surrogate escape.
                                val second = requireNotNull(raw.readJsonHexCodeUnit(rawIndex + 2))
                                rawIndex += UNICODE_ESCAPE_LENGTH
                                Character.toCodePoint(
                                    first.toChar(),
                                    second.toChar(),
                                )
                            }else{
                                first
                            }
                        }
                        else -> return false
                    }
                    else -> {
                        val character = raw[rawIndex - 1]
                        if(character.isHighSurrogate()){
                            // The low surrogate is read without a check, because readBoundedString
                            // already confirmed it is there.
                            val low = raw[rawIndex++]
                            Character.toCodePoint(character, low)
                        }else{
                            character.code
                        }
                    }
                }

                // The check fails if the token has more code points than expected, or if any code
                // point differs.
                if(
                    expectedIndex >= expected.length ||
                    actual != Character.codePointAt(expected, expectedIndex)
                ){
                    return false
                }
                // Moves one or two chars so that expected stays aligned when it holds
                // supplementary characters.
                expectedIndex += Character.charCount(actual)
            }
            // This rejects a token that is a proper prefix of expected, such as tit against title.
            return expectedIndex == expected.length
        }
    }

    /**
     * Sets which keys an object accepts: the roots are top-level objects, and the items are
     * elements of the classifications and explanations arrays.
     */
    private enum class ObjectKind{
        CLASSIFICATION_ROOT,
        CLASSIFICATION_ITEM,
        EXPLANATION_ROOT,
        EXPLANATION_ITEM,
    }

    /**
     * Fixes the element type of an array; LIMITATIONS serves both overallLimitations and each
     * item's limitations, with 1000 code points per entry.
     */
    private enum class ArrayKind{
        CLASSIFICATIONS,
        ALTERNATIVE_KINDS,
        EXPLANATIONS,
        LIMITATIONS,
    }

    /**
     * encodedName is the decoded property name that a token must equal; candidateId is valid in
     * both item kinds.
     */
    private enum class JsonKey(val encodedName: String){
        CLASSIFICATIONS("classifications"),
        TOP_CANDIDATE_ID("topCandidateId"),
        EXPLANATIONS("explanations"),
        OVERALL_LIMITATIONS("overallLimitations"),
        CANDIDATE_ID("candidateId"),
        RELEVANCE("relevance"),
        CONFIDENCE("confidence"),
        RELATIONSHIP_KIND("relationshipKind"),
        ALTERNATIVE_KINDS("alternativeExplanationKinds"),
        TITLE("title"),
        EXPLANATION("explanation"),
        ALTERNATIVE_EXPLANATION("alternativeExplanation"),
        LIMITATIONS("limitations"),
    }

    private const val NULL_LITERAL = "null"
    private const val JSON_CONTROL_CHARACTER_LIMIT = 0x20
    private const val UNICODE_ESCAPE_DIGITS = 4
    /**
     * Six characters: a backslash, u, and four hex digits.
     */
    private const val UNICODE_ESCAPE_LENGTH = 6
    private val JSON_WHITESPACE = charArrayOf(' ', '\t', '\n', '\r')
}
