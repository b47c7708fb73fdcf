/*
 * Converts Deep Scan report content and classification sets to and from JSON using Gson's
 * streaming writer and reader in strict mode. Encoding writes each field in a fixed order, with
 * explicit nulls so every key is present, and throws when the result exceeds 262,144 UTF-8 bytes.
 * Decoding runs through decodeSafely, which bounds input size, calls a hand-written reader,
 * requires end of input and turns any exception into null. decode and decodeClassification turn
 * that null into an exception. The readers share helpers that demand each known key exactly once,
 * exact token types and bounded arrays.
 */
package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.DeepScanClassification
import com.meldelia.app.core.analysis.deepscan.DeepScanClassificationSet
import com.meldelia.app.core.analysis.deepscan.DeepScanFinding
import com.meldelia.app.core.analysis.deepscan.DeepScanFindingKind
import com.meldelia.app.core.analysis.deepscan.DeepScanLocalMetrics
import com.meldelia.app.core.analysis.deepscan.DeepScanReportContent

class DeepScanReportCodec {
    /**
     * Only the byte bound is checked when writing; counts such as the 12-finding limit and the
     * shared budgets are checked only by decode. Because the writer is strict, a NaN or infinite
     * metric makes writing throw instead of producing output.
     */
    fun encode(content: DeepScanReportContent): String {
        val writer = java.io.StringWriter()
        
        com.google.gson.stream.JsonWriter(writer).use { w ->
            w.setStrictness(com.google.gson.Strictness.STRICT)
            w.beginObject()
            w.name("schemaVersion").value("deep_scan_report_v1")
            w.name("title").value(content.title)
            w.name("summary").value(content.summary)
            // Written as an explicit null when absent, because decode requires this key to be
            // present.
            w.nullableValue("topDiscoveryCandidateId", content.topDiscoveryCandidateId)
            w.name("findings").beginArray()
            content.findings.forEach { f -> w.writeFinding(f) }
            w.endArray()
            w.writeStrings("overallLimitations", content.overallLimitations)
            w.endObject()
        }
        // apply runs the byte-bound check and returns the same string. Oversized output throws
        // IllegalArgumentException rather than returning null.
        return writer.toString().apply(::requireEncodedBound)
    }

    /**
     * Throws IllegalArgumentException for any input decodeOrNull rejects, without saying which
     * rule failed.
     */
    fun decode(json: String): DeepScanReportContent = requireNotNull(decodeOrNull(json)) { "Invalid Deep Scan report content" }

    fun decodeOrNull(json: String): DeepScanReportContent? = decodeSafely(json) { reader -> reader.readReportContent() }

    /**
     * Classification values are written as their stored strings, while report enums are written by
     * storage key.
     */
    fun encodeClassification(classification: DeepScanClassificationSet): String {
        val writer = java.io.StringWriter()
        
        com.google.gson.stream.JsonWriter(writer).use { w ->
            w.setStrictness(com.google.gson.Strictness.STRICT)
            w.beginObject()
            w.name("schemaVersion").value("deep_scan_classification_v1")
            w.name("classifications").beginArray()
            classification.classifications.forEach { c ->
                w.beginObject()
                w.name("candidateId").value(c.candidateId)
                w.name("relevance").value(c.relevance)
                w.name("confidence").value(c.confidence)
                w.name("relationshipKind").value(c.relationshipKind)
                w.writeStrings("alternativeExplanationKinds", c.alternativeExplanationKinds)
                w.endObject()
            }
            w.endArray()
            w.endObject()
        }
        return writer.toString().apply(::requireEncodedBound)
    }

    fun decodeClassification(json: String): DeepScanClassificationSet = requireNotNull(decodeClassificationOrNull(json)) { "Invalid Deep Scan classification content" }

    fun decodeClassificationOrNull(json: String): DeepScanClassificationSet? = decodeSafely(json) { reader -> reader.readClassificationSet() }

    private fun <T> decodeSafely(
        json: String,
        block: (com.google.gson.stream.JsonReader) -> T,
    ): T? {
        // The character check avoids building a byte array for input that cannot fit. Each char
        // takes at least one UTF-8 byte, so more than 262,144 chars always means more than 262,144
        // bytes. The byte check then catches shorter strings whose multi-byte characters push them
        // over the limit.
        if (json.length > 262144) return null
        if (json.toByteArray(Charsets.UTF_8).size > 262144) return null
        
        // Every exception is turned into null, so callers see only a result or null. That includes
        // reader syntax errors, failed requires, and the IllegalStateException thrown by a
        // token-type mismatch or error().
        return try {
            com.google.gson.stream.JsonReader(java.io.StringReader(json)).use { reader ->
                reader.setStrictness(com.google.gson.Strictness.STRICT)
                val result = block(reader)
                // Anything after the root object other than end of input fails the decode, so a
                // valid object followed by extra content is rejected.
                if (reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) invalid()
                result
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Fields may arrive in any order. A single budget is shared by every finding and by
     * overallLimitations, so the limits are totals for the whole report. For example, two findings
     * with five limitations each leave room for only two overall limitations, and a third makes
     * the decode fail.
     */
    private fun com.google.gson.stream.JsonReader.readReportContent(): DeepScanReportContent {
        beginObject()
        val budget = ReportDecodeBudget()
        val seen = linkedSetOf<String>()
        var schemaVersion: String? = null
        var title: String? = null
        var summary: String? = null
        var topDiscoveryCandidateId: String? = null
        // topDiscoveryCandidateId may be null but must be present; topSeen records that it
        // appeared.
        var topSeen = false
        var findings: List<DeepScanFinding>? = null
        var overallLimitations: List<String>? = null
        while (hasNext()) {
            when (val name = nextUniqueName(seen, REPORT_FIELDS)) {
                "schemaVersion" -> schemaVersion = strictString()
                "title" -> title = strictString()
                "summary" -> summary = strictString()
                "topDiscoveryCandidateId" -> {
                    topSeen = true
                    topDiscoveryCandidateId = strictNullableString()
                }
                "findings" -> findings = readBoundedArray(12) {
                    readFinding(budget)
                }
                "overallLimitations" -> overallLimitations = readStringArray(
                    maximumSize = 12,
                    beforeItem = budget::consumeLimitation,
                )
                else -> error("Unreachable field: $name")
            }
        }
        endObject()
        // Equality with the allowed set proves that every field appeared, since nextUniqueName has
        // already rejected unknown and repeated names.
        require(seen == REPORT_FIELDS && topSeen)
        // Any other schema version is rejected, even if the shape matches.
        require(schemaVersion == "deep_scan_report_v1")
        return DeepScanReportContent(
            title = requireNotNull(title),
            summary = requireNotNull(summary),
            topDiscoveryCandidateId = topDiscoveryCandidateId,
            findings = requireNotNull(findings),
            overallLimitations = requireNotNull(overallLimitations),
        )
    }

    /**
     * All eight fields are required, and kind must match exactly one DeepScanFindingKind storage
     * key. The per-array caps of 24 IDs and 12 limitations equal the report-wide budget, so one
     * finding can use the whole budget and leave none for the others.
     */
    private fun com.google.gson.stream.JsonReader.readFinding(budget: ReportDecodeBudget): DeepScanFinding {
        beginObject()
        val seen = linkedSetOf<String>()
        var candidateId: String? = null
        var kind: DeepScanFindingKind? = null
        var title: String? = null
        var explanation: String? = null
        var alternativeExplanation: String? = null
        var metrics: DeepScanLocalMetrics? = null
        var supportingEntryIds: List<String>? = null
        var limitations: List<String>? = null
        while (hasNext()) {
            when (val name = nextUniqueName(seen, FINDING_FIELDS)) {
                "candidateId" -> candidateId = strictString()
                "kind" -> kind = enumForKey<DeepScanFindingKind>(strictString()) { item -> item.storageKey }
                "title" -> title = strictString()
                "explanation" -> explanation = strictString()
                "alternativeExplanation" -> alternativeExplanation = strictString()
                "metrics" -> metrics = readMetrics()
                "supportingEntryIds" -> supportingEntryIds = readStringArray(
                    maximumSize = 24,
                    beforeItem = budget::consumeSupportingEntryId,
                )
                "limitations" -> limitations = readStringArray(
                    maximumSize = 12,
                    beforeItem = budget::consumeLimitation,
                )
                else -> error("Unreachable field: $name")
            }
        }
        endObject()
        require(seen == FINDING_FIELDS)
        return DeepScanFinding(
            candidateId = requireNotNull(candidateId),
            kind = requireNotNull(kind),
            title = requireNotNull(title),
            explanation = requireNotNull(explanation),
            alternativeExplanation = requireNotNull(alternativeExplanation),
            metrics = requireNotNull(metrics),
            supportingEntryIds = requireNotNull(supportingEntryIds),
            limitations = requireNotNull(limitations),
        )
    }

    /**
     * Integer fields must be plain integer lexemes within Int range, and expectedness must match
     * one Expectedness storage key. The four nullable doubles and the three nullable longs must
     * each be present but may be null.
     */
    private fun com.google.gson.stream.JsonReader.readMetrics(): DeepScanLocalMetrics {
        beginObject()
        val seen = linkedSetOf<String>()
        var observedCount: Int? = null
        var supportingEntryCount: Int? = null
        var sampleSize: Int? = null
        var percentage: Double? = null
        var percentageSeen = false
        var expectedCount: Double? = null
        var expectedCountSeen = false
        var lift: Double? = null
        var liftSeen = false
        var effectSize: Double? = null
        var effectSizeSeen = false
        var connectionStrength: Int? = null
        var expectedness: com.meldelia.app.core.analysis.semantic.Expectedness? = null
        var firstOccurrenceEpochMs: Long? = null
        var firstSeen = false
        var lastOccurrenceEpochMs: Long? = null
        var lastSeen = false
        var recurrenceSpanDays: Long? = null
        var recurrenceSeen = false
        while (hasNext()) {
            when (val name = nextUniqueName(seen, METRIC_FIELDS)) {
                "observedCount" -> observedCount = strictInt()
                "supportingEntryCount" -> supportingEntryCount = strictInt()
                "sampleSize" -> sampleSize = strictInt()
                "percentage" -> {
                    percentageSeen = true
                    percentage = strictNullableDouble()
                }
                "expectedCount" -> {
                    expectedCountSeen = true
                    expectedCount = strictNullableDouble()
                }
                "lift" -> {
                    liftSeen = true
                    lift = strictNullableDouble()
                }
                "effectSize" -> {
                    effectSizeSeen = true
                    effectSize = strictNullableDouble()
                }
                "connectionStrength" -> connectionStrength = strictInt()
                "expectedness" -> {
                    expectedness = enumForKey<com.meldelia.app.core.analysis.semantic.Expectedness>(strictString()) { item -> item.storageKey }
                }
                "firstOccurrenceEpochMs" -> {
                    firstSeen = true
                    firstOccurrenceEpochMs = strictNullableLong()
                }
                "lastOccurrenceEpochMs" -> {
                    lastSeen = true
                    lastOccurrenceEpochMs = strictNullableLong()
                }
                "recurrenceSpanDays" -> {
                    recurrenceSeen = true
                    recurrenceSpanDays = strictNullableLong()
                }
                else -> error("Unreachable field: $name")
            }
        }
        endObject()
        require(seen == METRIC_FIELDS)
        require(percentageSeen && expectedCountSeen && liftSeen && effectSizeSeen)
        require(firstSeen && lastSeen && recurrenceSeen)
        return DeepScanLocalMetrics(
            observedCount = requireNotNull(observedCount),
            supportingEntryCount = requireNotNull(supportingEntryCount),
            sampleSize = requireNotNull(sampleSize),
            percentage = percentage,
            expectedCount = expectedCount,
            lift = lift,
            effectSize = effectSize,
            connectionStrength = requireNotNull(connectionStrength),
            expectedness = requireNotNull(expectedness),
            firstOccurrenceEpochMs = firstOccurrenceEpochMs,
            lastOccurrenceEpochMs = lastOccurrenceEpochMs,
            recurrenceSpanDays = recurrenceSpanDays,
        )
    }

    /**
     * The root has only two fields and holds up to 12 classifications, with no shared budget.
     */
    private fun com.google.gson.stream.JsonReader.readClassificationSet(): DeepScanClassificationSet {
        beginObject()
        val seen = linkedSetOf<String>()
        var schemaVersion: String? = null
        var classifications: List<DeepScanClassification>? = null
        while (hasNext()) {
            when (val name = nextUniqueName(seen, CLASSIFICATION_ROOT_FIELDS)) {
                "schemaVersion" -> schemaVersion = strictString()
                "classifications" -> classifications = readBoundedArray(
                    12,
                ) { readClassification() }
                else -> error("Unreachable field: $name")
            }
        }
        endObject()
        require(seen == CLASSIFICATION_ROOT_FIELDS)
        require(schemaVersion == "deep_scan_classification_v1")
        return DeepScanClassificationSet(requireNotNull(classifications))
    }

    /**
     * Relevance, confidence and relationship kind are kept as raw strings, so any string value is
     * accepted here.
     */
    private fun com.google.gson.stream.JsonReader.readClassification(): DeepScanClassification {
        beginObject()
        val seen = linkedSetOf<String>()
        var candidateId: String? = null
        var relevance: String? = null
        var confidence: String? = null
        var relationshipKind: String? = null
        var alternativeExplanationKinds: List<String>? = null
        while (hasNext()) {
            when (val name = nextUniqueName(seen, CLASSIFICATION_FIELDS)) {
                "candidateId" -> candidateId = strictString()
                "relevance" -> relevance = strictString()
                "confidence" -> confidence = strictString()
                "relationshipKind" -> relationshipKind = strictString()
                "alternativeExplanationKinds" -> {
                    // Up to 12 alternative kinds are accepted per classification, with no shared
                    // budget.
                    alternativeExplanationKinds = readStringArray(
                        12,
                    )
                }
                else -> error("Unreachable field: $name")
            }
        }
        endObject()
        require(seen == CLASSIFICATION_FIELDS)
        return DeepScanClassification(
            candidateId = requireNotNull(candidateId),
            relevance = requireNotNull(relevance),
            confidence = requireNotNull(confidence),
            relationshipKind = requireNotNull(relationshipKind),
            alternativeExplanationKinds = requireNotNull(alternativeExplanationKinds),
        )
    }

    /**
     * Writes exactly the field set readFinding requires. Decode accepts the fields in any order,
     * so the order here only fixes the output text.
     */
    private fun com.google.gson.stream.JsonWriter.writeFinding(finding: DeepScanFinding) {
        beginObject()
        name("candidateId").value(finding.candidateId)
        name("kind").value(finding.kind.storageKey)
        name("title").value(finding.title)
        name("explanation").value(finding.explanation)
        name("alternativeExplanation").value(finding.alternativeExplanation)
        // name() leaves the writer expecting a value, and writeMetrics supplies it by opening the
        // nested object.
        name("metrics").writeMetrics(finding.metrics)
        writeStrings("supportingEntryIds", finding.supportingEntryIds)
        writeStrings("limitations", finding.limitations)
        endObject()
    }

    private fun com.google.gson.stream.JsonWriter.writeMetrics(metrics: DeepScanLocalMetrics) {
        beginObject()
        name("observedCount").value(metrics.observedCount)
        name("supportingEntryCount").value(metrics.supportingEntryCount)
        name("sampleSize").value(metrics.sampleSize)
        nullableValue("percentage", metrics.percentage)
        nullableValue("expectedCount", metrics.expectedCount)
        nullableValue("lift", metrics.lift)
        nullableValue("effectSize", metrics.effectSize)
        name("connectionStrength").value(metrics.connectionStrength)
        name("expectedness").value(metrics.expectedness.storageKey)
        nullableValue("firstOccurrenceEpochMs", metrics.firstOccurrenceEpochMs)
        nullableValue("lastOccurrenceEpochMs", metrics.lastOccurrenceEpochMs)
        nullableValue("recurrenceSpanDays", metrics.recurrenceSpanDays)
        endObject()
    }

    /**
     * seen.add returns false for a repeat, so a duplicate key fails even when its name is allowed.
     * The call also fills seen for the completeness check done after the object closes.
     */
    private fun com.google.gson.stream.JsonReader.nextUniqueName(
        seen: MutableSet<String>,
        allowed: Set<String>,
    ): String {
        val name = nextName()
        require(name in allowed && seen.add(name)) { "Unexpected or duplicate JSON field" }
        return name
    }

    /**
     * Demands a real string token, so a JSON number is not read as text through nextString's
     * coercion.
     */
    private fun com.google.gson.stream.JsonReader.strictString(): String {
        require(peek() == com.google.gson.stream.JsonToken.STRING) { "Expected JSON string" }
        return nextString()
    }

    private fun com.google.gson.stream.JsonReader.strictNullableString(): String? {
        if (peek() == com.google.gson.stream.JsonToken.NULL) {
            nextNull()
            return null
        }
        return strictString()
    }

    /**
     * The value is parsed as a Long first so out-of-range values are caught. For example,
     * 2147483648 matches the integer pattern and parses as a Long, then fails the Int range check.
     */
    private fun com.google.gson.stream.JsonReader.strictInt(): Int {
        val value = strictIntegerLexeme().toLong()
        require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
        return value.toInt()
    }

    /**
     * There is no range check beyond Long. A lexeme too large for Long makes toLong throw, and
     * decodeSafely turns that into null.
     */
    private fun com.google.gson.stream.JsonReader.strictNullableLong(): Long? {
        if (peek() == com.google.gson.stream.JsonToken.NULL) {
            nextNull()
            return null
        }
        return strictIntegerLexeme().toLong()
    }

    /**
     * For a NUMBER token, nextString returns the literal text, which must match JSON_INTEGER. For
     * example, 42 and -7 pass, while 1.0, 1e3 and 01 fail.
     */
    private fun com.google.gson.stream.JsonReader.strictIntegerLexeme(): String {
        require(peek() == com.google.gson.stream.JsonToken.NUMBER) { "Expected JSON integer" }
        val lexeme = nextString()
        require(JSON_INTEGER.matches(lexeme))
        return lexeme
    }

    private fun com.google.gson.stream.JsonReader.strictNullableDouble(): Double? {
        if (peek() == com.google.gson.stream.JsonToken.NULL) {
            nextNull()
            return null
        }
        require(peek() == com.google.gson.stream.JsonToken.NUMBER) { "Expected JSON number" }
        val value = nextString().toDouble()
        // 1e400 is a valid JSON number but parses to infinity, which this check rejects.
        require(value.isFinite())
        return value
    }

    private fun com.google.gson.stream.JsonReader.readStringArray(
        maximumSize: Int,
        beforeItem: () -> Unit = {},
    ): List<String> = readBoundedArray(maximumSize, beforeItem) { strictString() }

    /**
     * The size check runs before each item, so maximumSize items are accepted and the next one
     * fails. beforeItem runs after that check and before the item is read, which lets a shared
     * budget fail the read as well.
     */
    private fun <T> com.google.gson.stream.JsonReader.readBoundedArray(
        maximumSize: Int,
        beforeItem: () -> Unit = {},
        readItem: com.google.gson.stream.JsonReader.() -> T,
    ): List<T> {
        beginArray()
        val values = ArrayList<T>()
        while (hasNext()) {
            require(values.size < maximumSize) { "JSON array exceeds its limit" }
            beforeItem()
            values += readItem()
        }
        endArray()
        return values
    }

    /**
     * One budget is created per report and passed down, so the limits apply to totals across the
     * report. It allows 24 supporting entry IDs across all findings, and 12 limitations counting
     * both finding and overall limitations.
     */
    private class ReportDecodeBudget {
        private var remainingSupportingEntryIds = 24
        private var remainingLimitations = 12

        fun consumeSupportingEntryId() {
            require(remainingSupportingEntryIds > 0) { "Report supporting entry ID budget was exceeded" }
            remainingSupportingEntryIds -= 1
        }

        fun consumeLimitation() {
            require(remainingLimitations > 0) { "Report limitation budget was exceeded" }
            remainingLimitations -= 1
        }
    }

    /**
     * The array is always written, even when the list is empty, because decode requires each array
     * key.
     */
    private fun com.google.gson.stream.JsonWriter.writeStrings(
        nameText: String,
        values: List<String>,
    ) {
        name(nameText).beginArray()
        values.forEach { value(it) }
        endArray()
    }

    /**
     * A null value is written as the key with a JSON null, which keeps the key present for decode.
     */
    private fun com.google.gson.stream.JsonWriter.nullableValue(
        nameText: String,
        value: String?,
    ) {
        if (value == null) name(nameText).nullValue() else name(nameText).value(value)
    }

    private fun com.google.gson.stream.JsonWriter.nullableValue(
        nameText: String,
        value: Double?,
    ) {
        if (value == null) name(nameText).nullValue() else name(nameText).value(value)
    }

    private fun com.google.gson.stream.JsonWriter.nullableValue(
        nameText: String,
        value: Long?,
    ) {
        if (value == null) name(nameText).nullValue() else name(nameText).value(value)
    }

    /**
     * This measures UTF-8 bytes, the same limit decodeSafely applies, so anything encode returns
     * passes decode's size checks.
     */
    private fun requireEncodedBound(json: String) {
        require(json.toByteArray(Charsets.UTF_8).size <= 262144) {
            "Encoded Deep Scan JSON exceeds its limit"
        }
    }

    /**
     * singleOrNull fails when no entry has the key or when more than one does, so a key shared by
     * two entries is rejected too.
     */
    private inline fun <reified T : Enum<T>> enumForKey(
        key: String,
        storageKey: (T) -> String,
    ): T = enumValues<T>().singleOrNull { storageKey(it) == key } ?: invalid()

    private companion object {
        // Accepts an optional minus sign followed by digits, with no leading zero, fraction or
        // exponent.
        val JSON_INTEGER = Regex("-?(0|[1-9][0-9]*)")

        // Each set is the full list of required keys for one object level. Adding a field means
        // updating the set, the reader's when branches and the writer together.
        val REPORT_FIELDS =
            setOf(
                "schemaVersion",
                "title",
                "summary",
                "topDiscoveryCandidateId",
                "findings",
                "overallLimitations",
            )

        val FINDING_FIELDS =
            setOf(
                "candidateId",
                "kind",
                "title",
                "explanation",
                "alternativeExplanation",
                "metrics",
                "supportingEntryIds",
                "limitations",
            )

        val METRIC_FIELDS =
            setOf(
                "observedCount",
                "supportingEntryCount",
                "sampleSize",
                "percentage",
                "expectedCount",
                "lift",
                "effectSize",
                "connectionStrength",
                "expectedness",
                "firstOccurrenceEpochMs",
                "lastOccurrenceEpochMs",
                "recurrenceSpanDays",
            )

        val CLASSIFICATION_ROOT_FIELDS = setOf("schemaVersion", "classifications")

        val CLASSIFICATION_FIELDS =
            setOf(
                "candidateId",
                "relevance",
                "confidence",
                "relationshipKind",
                "alternativeExplanationKinds",
            )
    }
}

/**
 * This function is private to the file and used by decodeSafely and enumForKey. Thrown during a
 * decode, it is caught by decodeSafely and becomes null.
 */
private fun invalid(): Nothing = throw IllegalArgumentException("Invalid Deep Scan JSON")
