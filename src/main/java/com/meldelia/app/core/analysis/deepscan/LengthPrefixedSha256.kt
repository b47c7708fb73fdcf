/*
 * Feeds entries, semantic records, candidates and evidence into one running SHA-256, field by
 * field, and returns the digest as lowercase hex. Numbers and instants are hashed as decimal text,
 * and nullable values sit behind a marker string. Unordered collections are sorted first, so their
 * input order does not change the result. Callers put fields in a fixed order and then call
 * finish. The instance holds mutable MessageDigest state, and MessageDigest is not thread-safe.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.model.SynchronicityEntry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant

// Every value is hashed behind its big-endian UTF-8 byte length, so adjacent values cannot run together.
internal class LengthPrefixedSha256 {
    /**
     * finish calls digest(), which also resets this MessageDigest, so any later puts start a new
     * hash.
     */
    private val digest = MessageDigest.getInstance("SHA-256")

    /**
     * For "abc" this feeds 00 00 00 03, then the three bytes. The prefix counts UTF-8 bytes, not
     * chars.
     */
    fun put(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        digest.update(intBytes(bytes.size))
        digest.update(bytes)
    }

    /**
     * Int and Long both go through decimal text, so put(5) and put(5L) hash identically.
     */
    fun put(value: Int) = put(value.toString())
    fun put(value: Long) = put(value.toString())
    fun put(value: Double?) = putNullable(value?.canonicalString())
    /**
     * Seconds and nanos are hashed separately, so instants that differ only in nanoseconds give
     * different digests.
     */
    fun put(value: Instant) {
        put(value.epochSecond)
        put(value.nano)
    }
    /**
     * The marker keeps null apart from the text "null": null feeds one string, while "null" feeds
     * "value" then "null".
     */
    fun putNullable(value: String?) {
        if (value == null) put("null") else {
            put("value")
            put(value)
        }
    }

    fun putEntry(entry: SynchronicityEntry) {
        put(entry.id)
        put(entry.eventAt)
        put(entry.eventZoneId)
        put(entry.createdAt)
        put(entry.modifiedAt)
        put(entry.triggerEvent)
        put(entry.matchingEvent)
        put(entry.timeGap.category.storageKey)
        // Custom duration is split into seconds and nanos, each marked null when no custom
        // duration is set.
        putNullable(entry.timeGap.customDuration?.seconds?.toString())
        putNullable(entry.timeGap.customDuration?.nano?.toString())
        put(entry.type.storageKey)
        put(entry.matchingType.storageKey)
        put(entry.source.storageKey)
        // Tags are normalized and sorted but not deduplicated, so a repeated tag changes the hash;
        // people below are also made distinct.
        putStrings(entry.tags.map(::normalizeFingerprintIdentity).sorted())
        put(entry.significance)
        putNullable(entry.notes)
        putNullable(entry.location?.let(::normalizeFingerprintIdentity))
        putStrings(entry.people.map(::normalizeFingerprintIdentity).distinct().sorted())
        putNullable(entry.triggerCustomType?.let(::normalizeFingerprintIdentity))
        putNullable(entry.matchingCustomType?.let(::normalizeFingerprintIdentity))
        putNullable(entry.customSource?.let(::normalizeFingerprintIdentity))
    }

    fun putSemantic(record: SemanticAnalysisRecord) {
        put(record.entryId)
        put(record.inputFingerprint)
        // Throws IllegalArgumentException when provenance is missing, so only records with
        // provenance can be hashed.
        val provenance = requireNotNull(record.provenance)
        put(provenance.analysisVersion)
        put(provenance.promptVersion)
        put(provenance.schemaVersion)
        put(provenance.model)
        val metric = record.metric
        if (metric == null) {
            put("no-metric")
        } else {
            put("metric")
            put(metric.matchStrength)
            put(metric.expectedness.storageKey)
            put(metric.exposureOpportunity.storageKey)
            put(metric.commonnessClass.storageKey)
            put(metric.metricEngineVersion)
            put(metric.commonnessEngineVersion)
        }
    }

    /**
     * Supporting IDs are sorted before hashing so their submitted order does not matter, while the
     * label is hashed as given.
     */
    fun putCandidate(candidate: DeepScanCandidate) {
        put(candidate.id)
        put(candidate.kind.name)
        put(candidate.label)
        put(candidate.localScore.canonicalString())
        val metrics = candidate.metrics
        put(metrics.observedCount)
        put(metrics.supportingEntryCount)
        put(metrics.sampleSize)
        put(metrics.percentage)
        put(metrics.expectedCount)
        put(metrics.lift)
        put(metrics.effectSize)
        put(metrics.connectionStrength)
        put(metrics.expectedness.storageKey)
        putNullable(metrics.firstOccurrenceEpochMs?.toString())
        putNullable(metrics.lastOccurrenceEpochMs?.toString())
        putNullable(metrics.recurrenceSpanDays?.toString())
        putStrings(candidate.supportingEntryIds.sorted())
    }

    fun putEvidence(evidence: DeepScanEvidenceExcerpt) {
        put(evidence.entryId)
        put(evidence.eventAtEpochMs)
        put(evidence.sourceKey)
        put(evidence.triggerText)
        put(evidence.matchingText)
        putNullable(evidence.context)
        putStrings(evidence.personAliases.sorted())
        putNullable(evidence.locationAlias)
    }

    /**
     * Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters.
     */
    fun finish(): String = buildString(64) {
        digest.digest().forEach { byte ->
            val value = byte.toInt() and 0xff
            append(HEX[value ushr 4])
            append(HEX[value and 0x0f])
        }
    }

    /**
     * The count comes first, so ["a","b"] followed by "c" hashes differently from ["a"] followed
     * by "b" and "c".
     */
    private fun putStrings(values: List<String>) {
        put(values.size)
        values.forEach(::put)
    }

    /**
     * Writes the four bytes most significant first, so 3 becomes 00 00 00 03.
     */
    private fun intBytes(value: Int): ByteArray =
        ByteBuffer.allocate(Int.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putInt(value).array()

    private companion object {
        const val HEX = "0123456789abcdef"
    }
}
