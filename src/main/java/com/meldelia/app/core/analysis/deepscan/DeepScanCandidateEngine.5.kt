package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.PatternMetrics
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.model.SynchronicityEntry
import java.time.Duration
import kotlin.math.max
import kotlin.math.roundToInt

class DeepScanCandidateEngine(
    private val cancellationCheck: suspend () -> Unit = {},
) {
    private suspend fun addObservedAssociations(
        output: MutableList<CandidateDraft>,
        kind: DeepScanCandidateKind,
        scope: String,
        observedByPair: Map<AssociationKey, Set<String>>,
        firstEntries: Map<String, Set<String>>,
        secondEntries: Map<String, Set<String>>,
        label: (AssociationKey) -> String,
        total: Int,
        minimumSupport: Int,
        entriesById: Map<String, SynchronicityEntry>,
        semanticById: Map<String, SemanticAnalysisRecord>,
        ) {
        // Sorting by both key parts fixes the output order and the points where cancellation is
        // checked.
        observedByPair.entries
            .sortedWith(
                compareBy<Map.Entry<AssociationKey, Set<String>>> { it.key.first }
                    .thenBy { it.key.second },
            )
            .forEachIndexed { index, (key, supportIds) ->
                checkCancellation(index)
                addAssociationDraft(
                    output = output,
                    kind = kind,
                    stableKey = "$scope:${key.first}:${key.second}",
                    label = label(key),
                    supportingIds = supportIds,
                    firstIds = firstEntries.getValue(key.first),
                    secondIds = secondEntries.getValue(key.second),
                    total = total,
                    minimumSupport = minimumSupport,
                    entriesById = entriesById,
                    semanticById = semanticById,
                )
            }
    }

    private fun addAssociationDraft(
        output: MutableList<CandidateDraft>,
        kind: DeepScanCandidateKind,
        stableKey: String,
        label: String,
        supportingIds: Set<String>,
        firstIds: Set<String>,
        secondIds: Set<String>,
        total: Int,
        minimumSupport: Int,
        entriesById: Map<String, SynchronicityEntry>,
        semanticById: Map<String, SemanticAnalysisRecord>,
        ) {
        val support = supportingIds.sorted()
        if (support.size < minimumSupport) return
        // Expected co-occurrences if the two sides were independent. With 10 entries, 4 on the
        // first side and 5 on the second, expected is 4 * 5 / 10 = 2.0.
        val expected = firstIds.size.toDouble() * secondIds.size / total.toDouble()
        val lift = support.size / expected
        // Maps lift 1 to 4 onto 0 to 1, so lift 2.0 gives 0.33, and any lift at or below 1 gives
        // 0.
        val effectSize = ((lift - 1.0) / 3.0).coerceIn(0.0, 1.0)
        // With support 4 of 10 and effect 0.33, this is 0.4 * 0.55 + 0.33 * 0.45, about 0.37.
        val semanticScore = (support.size.toDouble() / total * 0.55 + effectSize * 0.45).coerceIn(0.0, 1.0)
        output += candidateDraft(
            kind = kind,
            stableKey = stableKey,
            label = label,
            patternOrDerivedScore = semanticScore,
            supportingEntryIds = support,
            entriesById = entriesById,
            semanticById = semanticById,
            expectedCount = expected,
            lift = lift,
            effectSize = effectSize,
        )
    }

    private fun candidateDraft(
        kind: DeepScanCandidateKind,
        stableKey: String,
        label: String,
        patternOrDerivedScore: Double,
        supportingEntryIds: List<String>,
        entriesById: Map<String, SynchronicityEntry>,
        semanticById: Map<String, SemanticAnalysisRecord>,
        patternMetrics: PatternMetrics? = null,
        expectedCount: Double? = null,
        lift: Double? = null,
        effectSize: Double? = null,
        ): CandidateDraft {
        val support = supportingEntryIds.distinct().sorted()
        // Never below the support count, even when the pattern sample size is smaller.
        val total = max(patternMetrics?.sampleSize ?: entriesById.size, support.size)
        val observed = patternMetrics?.observedCount ?: support.size
        val support01 = support.size.toDouble() / entriesById.size.toDouble()
        val resolvedEffect = patternMetrics?.effectSize ?: effectSize
        val effect01 = resolvedEffect?.coerceIn(0.0, 1.0) ?: 0.0
        // Every supporting id must be present in entriesById, or getValue throws.
        val supportingEntries = support.map { entriesById.getValue(it) }
        // A mean significance of 1 maps to 0, 5 maps to 1, and 3 maps to 0.5.
        val significanceStrength = ((supportingEntries.map { it.significance }.average() - 1.0) / 4.0)
            .coerceIn(0.0, 1.0)
        // The weights sum to 1.0, so the blend stays in 0 to 1 before the final clamp.
        val rankScore = (
            patternOrDerivedScore.coerceIn(0.0, 1.0) * 0.50 +
                support01.coerceIn(0.0, 1.0) * 0.20 +
                effect01 * 0.15 +
                significanceStrength * 0.15
            ).coerceIn(0.0, 1.0)
        val eventTimes = supportingEntries.map { it.eventAt }
        val first = patternMetrics?.firstOccurrence ?: eventTimes.minOrNull()
        val last = patternMetrics?.lastOccurrence ?: eventTimes.maxOrNull()
        // When first is set, the entries are non-empty and last is set too. Partial days are
        // dropped by toDays().
        val span = patternMetrics?.recurrenceSpanDays ?: first?.let { Duration.between(it, requireNotNull(last)).toDays() }
        // The most unexpected semantic metric among the supporting entries wins.
        val metric = support.mapNotNull { semanticById[it] }
            .mapNotNull { it.metric }
            .maxByOrNull { it.expectedness.ordinal }
        val lift1 = patternMetrics?.lift ?: lift
        // Any semantic metric's expectedness overrides the one derived from lift and effect.
        val expectedness = metric?.expectedness ?: expectednessFor(lift1, resolvedEffect)
        val metrics = DeepScanLocalMetrics(
            observedCount = observed,
            supportCount = support.size,
            totalEntryCount = total,
            supportPercent = observed.toDouble() / total.toDouble() * 100.0,
            expectedCount = patternMetrics?.expectedCount ?: expectedCount,
            lift = patternMetrics?.lift ?: lift,
            effectSize = resolvedEffect,
            rankScore = (rankScore * 100.0).roundToInt().coerceIn(0, 100),
            expectedness = expectedness,
            firstOccurrenceEpochMillis = first?.toEpochMilli(),
            lastOccurrenceEpochMillis = last?.toEpochMilli(),
            recurrenceSpanDays = span,
            )
        return CandidateDraft(
            stableId = stableCandidateId(kind, stableKey),
            kind = kind,
            label = label.trim().ifEmpty { kind.name.lowercase() }.codePointPrefix(160),
            rankScore = rankScore,
            metrics = metrics,
            supportingEntryIds = support,
        )
    }

    // The newest updatedAt wins, and the remaining fields break ties so the choice is
    // deterministic.
    private fun selectCurrentSemantics(
        records: List<SemanticAnalysisRecord>,
        currentEntryIds: Set<String>,
        ): List<SemanticAnalysisRecord> =
        records.asSequence()
            .filter {
                // Only complete records with content and provenance qualify, which lets the
                // comparator use content!!.
                it.status == SemanticAnalysisStatus.COMPLETE &&
                    it.entryId in currentEntryIds &&
                    it.content != null &&
                    it.provenance != null
            }
            .groupBy(SemanticAnalysisRecord::entryId)
            // Keeps one preferred record per entry.
            .mapValues { (_, candidates) ->
                candidates.sortedWith(
                    compareByDescending<SemanticAnalysisRecord> { it.updatedAt }
                        .thenBy { it.completedAt ?: it.updatedAt }
                        .thenBy { it.content!!.confidenceScore }
                        .thenBy { it.analysisVersion }
                        .thenBy { it.userId }
                        .thenBy { it.entryId }
                        .thenBy { it.provenance.toString() },
                ).first()
            }
            .values
            .sortedBy { it.entryId }

    // Checks for cancellation once every 32 items.
    private suspend fun checkCancellation(index: Int) {
        // Index 0 also matches, so the check runs before the first item.
        if (index % 32 == 0) {
            cancellationCheck()
        }
    }
}
