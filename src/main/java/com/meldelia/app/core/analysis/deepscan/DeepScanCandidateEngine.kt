package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.PatternKind
import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.model.SynchronicityEntry
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

private const val HEX = "0123456789abcdef"

internal fun PatternKind.toDeepScanKind(): DeepScanCandidateKind = when (this) {
    PatternKind.Frequency,
    PatternKind.Significance,
    PatternKind.Recurrence,
    PatternKind.Theme,
    PatternKind.Number,
    PatternKind.Trend,
    PatternKind.Anomaly,
    -> DeepScanCandidateKind.ROUTINE
    PatternKind.Temporal,
    PatternKind.Burst,
    -> DeepScanCandidateKind.TEMPORAL_CLUSTER
    PatternKind.Relationship -> DeepScanCandidateKind.THEME_RELATIONSHIP
    PatternKind.Sequence -> DeepScanCandidateKind.SEQUENCE
    PatternKind.AttentionEffect -> DeepScanCandidateKind.ATTENTION_EFFECT
}

/**
 * A null metric counts as 0.0, and either metric alone can reach a tier. For example, lift 2.5
 * with effectSize 0.1 gives UNUSUAL.
 */
internal fun expectednessFor(lift: Double?, effectSize: Double?): Expectedness = when {
    (lift ?: 0.0) >= 3.0 || (effectSize ?: 0.0) >= 0.75 ->
        Expectedness.HIGHLY_UNUSUAL
    (lift ?: 0.0) >= 2.0 || (effectSize ?: 0.0) >= 0.50 ->
        Expectedness.UNUSUAL
    (lift ?: 0.0) >= 1.25 || (effectSize ?: 0.0) >= 0.25 ->
        Expectedness.MODERATELY_UNUSUAL
    else -> Expectedness.EXPECTED
}

/**
 * Duplicates are dropped and every id must be in entryById, or getValue throws. Ties on
 * significance and eventAt fall back to the id, so the order is deterministic.
 */
internal fun evidenceOrder(
    ids: Iterable<String>,
    entryById: Map<String, SynchronicityEntry>,
): List<String> = ids
    .distinct()
    .sortedWith(
        compareByDescending<String> { entryById.getValue(it).significance }
        .thenByDescending { entryById.getValue(it).eventAt }
        .thenBy { it },
    )

internal fun stableCandidateId(
    kind: DeepScanCandidateKind,
    stableKey: String,
): String {
    // Only the first 12 digest bytes are kept, as 24 lowercase hex chars, for example
    // "candidate:routine:" followed by 24 hex digits.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(stableKey.toByteArray(StandardCharsets.UTF_8))
    val compact = buildString(24) {
        for (index in 0 until 12) {
            val value = digest[index].toInt() and 0xff
            append(HEX[value ushr 4])
            append(HEX[value and 0x0f])
        }
    }
    // Locale.ROOT keeps the lowercased kind name the same on every device locale.
    return "candidate:${kind.name.lowercase(Locale.ROOT)}:$compact"
}

internal fun normalizeKey(value: String): String = value
    .trim()
    .replace(Regex("""[\p{Z}\s]+"""), " ")
    .lowercase(Locale.ROOT)

/**
 * Counts code points, so a surrogate pair is never split; a negative maximum throws.
 */
internal fun String.codePointPrefix(maximum: Int): String = if (codePointCount(0, length) <= maximum) {
    this
} else {
    substring(0, offsetByCodePoints(0, maximum))
}

/**
 * Takes the text after the last space, or the whole string if there is none, so "Theme 3" gives 3.
 * Non-numeric text throws NumberFormatException.
 */
internal fun aliasNumber(alias: String): Int = alias.substringAfterLast(' ').toInt()

internal fun <K> MutableMap<K, MutableSet<String>>.addSupport(key: K, entryId: String) {
    // The linked set keeps first-seen order and ignores a repeated entryId.
    getOrPut(key, ::linkedSetOf).add(entryId)
}

// Length-prefixed key over every semantic content field and the optional metric.
fun semanticContentMetricKey(record: SemanticAnalysisRecord): String {
    // The field order here defines the key, so reordering changes every key. A null content
    // throws.
    val key = LengthPrefixedSemanticKey()
    val content = requireNotNull(record.content)
    key.put(content.semanticSimilarity.storageKey)
    key.put(content.matchSpecificity.storageKey)
    key.put(content.triggerSpecificity.storageKey)
    key.put(content.languageCommonnessClass.storageKey)
    key.put(content.baseRateClass.storageKey)
    key.put(content.themeBreadth.storageKey)
    key.put(content.interpretationFlexibility.storageKey)
    key.put(content.contextPredictability.storageKey)
    key.putList(content.exposureSources) { put(it.storageKey) }
    key.put(content.primingPotential.storageKey)
    key.put(content.retrospectiveMatch.storageKey)
    key.put(content.retrospectiveMatchConfidence.storageKey)
    key.put(content.retrospectiveMatchReason)
    key.putList(content.canonicalThemes) { put(it) }
    key.putList(content.relatedConcepts) { put(it) }
    key.putList(content.candidateExplanations) { explanation ->
        put(explanation.category.storageKey)
        put(explanation.relevance.storageKey)
        put(explanation.confidence.storageKey)
        putList(explanation.reasonCodes) { put(it.storageKey) }
        put(explanation.evidenceSummary)
    }
    key.putList(content.reasonCodes) { put(it.storageKey) }
    key.put(content.evidenceSummary)
    key.put(content.analysisConfidence.storageKey)
    key.put(content.conciseExplanation)
    key.putList(content.relatedEntries) { relatedEntry ->
        put(relatedEntry.entryId)
        put(relatedEntry.relationship.storageKey)
        put(relatedEntry.confidence.storageKey)
        putList(relatedEntry.reasonCodes) { put(it.storageKey) }
    }
    // A null metric and a present metric produce different keys.
    key.putNullable(record.metric) { metric ->
        put(metric.entryId)
        put(metric.matchStrength)
        put(metric.expectedness.storageKey)
        put(metric.exposureOpportunity.storageKey)
        put(metric.commonnessClass.storageKey)
        put(metric.metricEngineVersion)
        put(metric.commonnessEngineVersion)
        put(metric.calculatedAt.epochSecond)
        put(metric.calculatedAt.nano)
    }
    return key.finish()
}
