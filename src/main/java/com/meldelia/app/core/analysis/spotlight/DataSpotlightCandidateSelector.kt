/*
 * Picks one spotlight entry from analysis records. Records are filtered to complete ones with
 * content, provenance and a metric from the expected engine versions, then joined to their entries
 * by ID, ranked, and cut to the top five. One candidate is then drawn through an injectable index
 * function. The previously shown entry is skipped when another candidate remains.
 */
package com.meldelia.app.core.analysis.spotlight

import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.core.analysis.semantic.ExposureOpportunity
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.model.SynchronicityEntry
import kotlin.random.Random

/**
 * pickIndex receives the pool size, from 1 to 5, and must return an index within it; a fixed
 * function makes selection repeatable.
 */
class DataSpotlightCandidateSelector(
    private val pickIndex: (Int) -> Int = { size -> Random.nextInt(size) },
) {
    fun select(
        entries: List<SynchronicityEntry>,
        records: List<SemanticAnalysisRecord>,
        previousEntryId: String? = null,
    ): DataSpotlightCandidate? {
        val entriesById = entries.associateBy(SynchronicityEntry::id)
        val candidates = records.asSequence()
            .filter { record ->
                record.status == SemanticAnalysisStatus.COMPLETE &&
                    record.content != null &&
                    record.provenance != null &&
                    record.metric?.let { metric ->
                        metric.metricEngineVersion == "meldelia_metrics_v1" &&
                            metric.commonnessEngineVersion == "word_frequency_100k_v1"
                    } == true
            }
            .mapNotNull { record ->
                entriesById[record.entryId]?.let { entry ->
                    DataSpotlightCandidate(entry, record)
                }
            }
            .sortedWith(
                compareByDescending<DataSpotlightCandidate> { unusualnessRank(it) }
                    .thenByDescending { requireNotNull(it.analysis.metric).matchStrength }
                    .thenByDescending { lowExposureRank(it) }
                    .thenByDescending { it.entry.eventAt }
                    .thenBy { it.entry.id },
            )
            .take(MAX_POOL_SIZE)
            .toList()
        // Returns null when no record qualifies, instead of throwing.
        if (candidates.isEmpty()) return null

        // Avoid repeating the previously shown entry when another candidate exists.
        val alternateCandidates = candidates.filterNot { it.entry.id == previousEntryId }
        // For example, candidates A, B and C with previous B give the pool A and C; a sole
        // candidate equal to the previous entry is still returned.
        val pool = alternateCandidates.ifEmpty { candidates }
        val index = pickIndex(pool.size)
        // An out-of-range index from pickIndex throws rather than reading past the pool.
        require(index in pool.indices)
        return pool[index]
    }

    private companion object {
        const val MAX_POOL_SIZE = 5

        /**
         * Maps expectedness to 0 through 4, so the descending sort puts more unusual entries
         * first.
         */
        fun unusualnessRank(candidate: DataSpotlightCandidate): Int =
            when (requireNotNull(candidate.analysis.metric).expectedness) {
                Expectedness.VERY_EXPECTED -> 0
                Expectedness.EXPECTED -> 1
                Expectedness.MODERATELY_UNUSUAL -> 2
                Expectedness.UNUSUAL -> 3
                Expectedness.HIGHLY_UNUSUAL -> 4
            }

        /**
         * The scale is inverted so that lower exposure scores higher: LOW is 3 and VERY_HIGH is 0.
         */
        fun lowExposureRank(candidate: DataSpotlightCandidate): Int =
            when (requireNotNull(candidate.analysis.metric).exposureOpportunity) {
                ExposureOpportunity.LOW -> 3
                ExposureOpportunity.MODERATE -> 2
                ExposureOpportunity.HIGH -> 1
                ExposureOpportunity.VERY_HIGH -> 0
            }
    }
}
