/*
 * Turns pattern candidates into ranked patterns and insights. Each candidate is scored with full
 * novelty and sorted; in that order, a candidate is dropped when a retained one with the same
 * underlyingSubjectKey overlaps it enough, and otherwise rescored with novelty lowered by its
 * largest overlap. Survivors are re-sorted into patterns, and insights are drawn from them with a
 * per-section cap. cancellationCheck runs every 64 items or comparisons.
 */
package com.meldelia.app.core.analysis.patterns

class PatternRanker(
    private val policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production,
    private val cancellationCheck: () -> Unit = {},
) {
    fun rank(candidates: List<RankablePatternCandidate>): PatternRankingResult {
        cancellationCheck()
        // Duplicate keys or IDs fail here with IllegalArgumentException from require, before any
        // scoring.
        val ranked = candidates.toList().also(::rejectDuplicateIdentities)
        if (ranked.isEmpty()) return PatternRankingResult(emptyList(), emptyList())

        // Novelty is fixed at 1.0 because nothing is retained yet; the hash set is built once so
        // every later overlap check reuses it.
        val baseRanked = ranked.mapIndexed { index, candidate ->
            checkCancellationAtInterval(index)
            val base = derivedPatternScoreComponents(candidate, novelty = 1.0, policy = policy)
            BaseRankedCandidate(
                candidate = candidate,
                supportingEntryIdSet = candidate.supportingEntryIds.toHashSet(),
                score = calculatePatternScore(base),
            )
        }
            .sortedWith(BASE_RANK_COMPARATOR)
        val retained = mutableListOf<FinalRankedCandidate>()
        val retainedBySubject = mutableMapOf<Any, MutableList<FinalRankedCandidate>>()
        var retainedComparisonCount = 0L
        // Greedy pass: a candidate can only be suppressed, or lose novelty, through earlier
        // candidates in base order that share its subject key; dropped candidates never affect
        // later ones.
        baseRanked.forEach { item ->
            val duplicates = retainedBySubject[item.candidate.underlyingSubjectKey].orEmpty()
            var matches = false
            var maximumJaccard = 0.0
            for (other in duplicates) {
                // The counter spans all items, so the check fires on the first comparison and
                // every 64th after it.
                if (retainedComparisonCount % CHECK_INTERVAL == 0L) cancellationCheck()
                retainedComparisonCount++
                val assessment = overlapAssessment(
                    item.candidate, item.supportingEntryIdSet,
                    other.candidate, other.supportingEntryIdSet, policy,
                )
                // Ineligible pairs neither suppress nor lower novelty.
                if (!assessment.redundancyEligible) continue
                if (assessment.jaccard >= policy.redundancyJaccardThreshold) {
                    matches = true
                    break
                }
                // Example: with a threshold of 0.8, eligible overlaps of 0.3 and 0.5 keep the
                // candidate and give novelty 0.5.
                maximumJaccard = maxOf(maximumJaccard, assessment.jaccard)
            }
            if (!matches) {
                // Novelty shrinks with the strongest overlap against already retained patterns of the same subject.
                val novelty = 1.0 - maximumJaccard
                val components = derivedPatternScoreComponents(item.candidate, novelty, policy)
                val finalCandidate = FinalRankedCandidate(item.candidate, item.supportingEntryIdSet, calculatePatternScore(components))
                retained.add(finalCandidate)
                retainedBySubject.getOrPut(item.candidate.underlyingSubjectKey, ::mutableListOf).add(finalCandidate)
            }
        }
        // Rescoring can change scores, so final order may differ from base order.
        val orderedRetained = retained.sortedWith(FINAL_RANK_COMPARATOR)

        val patterns = orderedRetained.mapIndexed { index, item ->
            checkCancellationAtInterval(index)
            val candidate = item.candidate
            Pattern(
                id = stablePatternId(candidate.kind, candidate.canonicalKey),
                key = candidate.canonicalKey,
                kind = candidate.kind,
                section = candidate.section,
                stage = evidenceStage(candidate, item.score, policy),
                score = item.score,
                metrics = candidate.metrics,
                supportingEntryIds = candidate.supportingEntryIds,
            )
        }
        // Keys are unique by now, so getValue below finds each pattern's candidate.
        val candidatesByKey = ranked.associateBy(RankablePatternCandidate::canonicalKey)
        val sectionCounts = mutableMapOf<PatternSection, Int>()
        // Insights follow final rank; patterns under minimumInsightOccurrences take no section
        // slot, and once a section reaches its cap, later patterns there get none.
        val insights = patterns.mapIndexedNotNull { index, pattern ->
            checkCancellationAtInterval(index)
            if (pattern.metrics.observedCount < policy.minimumInsightOccurrences) return@mapIndexedNotNull null
            val used = sectionCounts.getOrDefault(pattern.section, 0)
            if (used >= policy.maximumInsightsPerSection) return@mapIndexedNotNull null
            sectionCounts[pattern.section] = used + 1
            generateInsight(pattern, candidatesByKey.getValue(pattern.key))
        }

        return PatternRankingResult(patterns, insights)
    }

    // Fires on index 0, 64, 128 and so on.
    private fun checkCancellationAtInterval(index: Int) {
        if (index.toLong() % CHECK_INTERVAL == 0L) cancellationCheck()
    }

    // Keys are checked before IDs, and sorting the duplicates keeps the failure message the same
    // for the same input.
    private fun rejectDuplicateIdentities(candidates: List<RankablePatternCandidate>) {
        val duplicateKeys = candidates.groupingBy { it.canonicalKey }.eachCount()
            .filterValues { it > 1 }.keys.sorted()
        require(duplicateKeys.isEmpty()) {
            "Rankable candidate keys must be unique: ${duplicateKeys.joinToString()}"
        }
        val duplicateIds = candidates
            .groupingBy { stablePatternId(it.kind, it.canonicalKey) }
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
        require(duplicateIds.isEmpty()) {
            "Rankable candidate IDs must be unique: ${duplicateIds.joinToString()}"
        }
    }

    private companion object { const val CHECK_INTERVAL = 64L }

}
