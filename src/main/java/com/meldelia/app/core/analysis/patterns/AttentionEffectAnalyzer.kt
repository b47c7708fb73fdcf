/*
 * Compares how often a recurring theme's supporting entries occur in equal-length windows before
 * and after the point where the theme reached the supported minimum of occurrences, and emits an
 * AttentionEffect candidate for each theme that qualifies. analyze drops entries dated after
 * generatedAt, sorts the rest chronologically and indexes them by id. It then hands each
 * RecurringThemes candidate to analyzeCandidate, which returns either a new candidate or null. The
 * injected cancellationCheck runs first and then periodically inside the loops, so a check that
 * throws stops the work midway.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.isRatedSignificance
import java.time.Duration
import java.time.Instant
import kotlin.math.abs

internal class AttentionEffectAnalyzer(
    private val policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production,
    private val cancellationCheck: () -> Unit = {},
) {
    fun analyze(
        entries: List<AnalysisEntry>,
        recurringThemeCandidates: List<PatternCandidate>,
        generatedAt: Instant,
    ): List<PatternCandidate> {
        cancellationCheck()
        val historicalEntries = entries.asSequence()
            .filterNot { it.sourceEntry.eventAt.isAfter(generatedAt) }
            .sortedWith(ANALYSIS_ENTRY_CHRONOLOGY)
            .toList()
        // Too few past entries yields no patterns at all, before any candidate is examined.
        if (historicalEntries.size < policy.permutationMinimumEntries) return emptyList()
        val observationStart = historicalEntries.first().sourceEntry.eventAt
        val entriesById = historicalEntries.associateBy { it.entryId }
        // Sorting by canonicalKey makes the output order independent of input order; cancellation
        // is checked at candidate indexes 0, 64, 128 and so on.
        return recurringThemeCandidates.asSequence()
            .filter { it.section == PatternSection.RecurringThemes }
            .sortedBy { it.canonicalKey }
            .mapIndexedNotNull { index, candidate ->
                if (index % ATTENTION_CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
                analyzeCandidate(candidate, historicalEntries, entriesById, observationStart, generatedAt)
            }
            .toList()
    }

    private fun analyzeCandidate(
        candidate: PatternCandidate,
        historicalEntries: List<AnalysisEntry>,
        entriesById: Map<String, AnalysisEntry>,
        observationStart: Instant,
        observationEnd: Instant,
    ): PatternCandidate? {
        // Ids not found among the past entries, such as entries dated after generatedAt, are
        // dropped without error.
        val occurrences = candidate.supportingEntryIds
            .mapNotNull(entriesById::get)
            .sortedWith(ANALYSIS_ENTRY_CHRONOLOGY)
        val requiredAfter = policy.supportedMinimumOccurrences
        // The activating occurrence falls in neither window, so the after window can only fill if
        // there are at least requiredAfter occurrences plus the minimum after count.
        if (occurrences.size < policy.attentionMinimumAfterOccurrences + requiredAfter) return null
        // The requiredAfter-th occurrence in time marks activation; with a minimum of 3 this is
        // occurrences[2].
        val activeRecurrenceAt = occurrences[requiredAfter - 1].sourceEntry.eventAt
        // Symmetric window around the activating recurrence, bounded by the observation period.
        val matchedWindow = minOf(
            Duration.between(observationStart, activeRecurrenceAt),
            Duration.between(activeRecurrenceAt, observationEnd),
        )
        if (matchedWindow < policy.attentionMinimumMatchedWindow) return null

        // With the observation starting on day 0, activation on day 30 and generatedAt on day 100,
        // the window is 30 days. Before then covers [day 0, day 30) and after covers (day 30, day
        // 60], and occurrences at exactly the activation instant fall in neither.
        val beforeStart = activeRecurrenceAt.minus(matchedWindow)
        val afterEnd = activeRecurrenceAt.plus(matchedWindow)
        val before = occurrences.filter {
            val eventAt = it.sourceEntry.eventAt
            !eventAt.isBefore(beforeStart) && eventAt.isBefore(activeRecurrenceAt)
        }
        val after = occurrences.filter {
            val eventAt = it.sourceEntry.eventAt
            eventAt.isAfter(activeRecurrenceAt) && !eventAt.isAfter(afterEnd)
        }
        if (before.size < policy.attentionMinimumBeforeOccurrences) return null
        if (after.size < policy.attentionMinimumAfterOccurrences) return null

        // Both windows have the same length, so the count ratio equals the weekly rate ratio; 2
        // before and 5 after give 2.5 and an effectSize of 1.5.
        val rateRatio = after.size.toDouble() / before.size
        val metrics = AttentionEffectMetrics(
            firstRecordedAt = occurrences.first().sourceEntry.eventAt,
            activeRecurrenceAt = activeRecurrenceAt,
            matchedWindow = matchedWindow,
            beforeOccurrenceCount = before.size,
            afterOccurrenceCount = after.size,
            classification = classifyAttentionEffect(rateRatio, policy),
        )
        // Occurrences up to activation may also sit in before, so distinctBy keeps each entry
        // once; observedCount counts this evidence, while sampleSize counts all past entries.
        val supportingEntries = (occurrences.take(requiredAfter) + before + after)
            .distinctBy { it.entryId }
            .sortedWith(ANALYSIS_ENTRY_CHRONOLOGY)
        val firstEvidenceAt = supportingEntries.first().sourceEntry.eventAt
        val lastEvidenceAt = supportingEntries.last().sourceEntry.eventAt
        return PatternCandidate(
            canonicalKey = "attention_effect:${candidate.canonicalKey}",
            displayLabel = candidate.displayLabel,
            kind = PatternKind.AttentionEffect,
            section = PatternSection.RecurringThemes,
            metrics = PatternMetrics(
                observedCount = supportingEntries.size,
                attentionEffect = metrics,
                effectSize = abs(rateRatio - 1.0),
                sampleSize = historicalEntries.size,
                firstOccurrence = firstEvidenceAt,
                lastOccurrence = lastEvidenceAt,
                recurrenceSpanDays = Duration.between(firstEvidenceAt, lastEvidenceAt).toDays(),
                averageSignificance = supportingEntries.averageRatedSignificance(),
            ),
            supportingEntryIds = supportingEntries.map(AnalysisEntry::entryId),
            stageCeiling = EvidenceStage.Observed,
        )
    }

    // Sums into a Long, and returns null rather than dividing by zero when no entry has a rated
    // significance.
    private fun List<AnalysisEntry>.averageRatedSignificance(): Double? {
        var sum = 0L
        var count = 0
        forEachIndexed { index, entry ->
            if (index % ATTENTION_CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
            if (entry.sourceEntry.significance.isRatedSignificance()) {
                sum += entry.sourceEntry.significance.toLong()
                count += 1
            }
        }
        return if (count > 0) sum.toDouble() / count else null
    }
}
