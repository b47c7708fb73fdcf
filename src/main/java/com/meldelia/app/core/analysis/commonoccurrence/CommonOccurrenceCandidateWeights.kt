/*
 * Holds per-entry candidate weights keyed by entry ID, plus a non-blank source version.
 * effectiveSupport sums weights for a set of entry IDs, capping the combined contribution of
 * VERY_HIGH and HIGH candidates at 1.0. Unknown IDs count as a neutral 1.0.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import java.util.Collections

class CommonOccurrenceCandidateWeights(
    weights: Map<String, CommonOccurrenceCandidateWeight>,
    val sourceVersion: String
) {
    /**
     * Copied into a key-sorted LinkedHashMap and wrapped as unmodifiable, so iteration order is by
     * entry ID and later changes to the caller's map are not seen.
     */
    val weights: Map<String, CommonOccurrenceCandidateWeight> =
        Collections.unmodifiableMap(LinkedHashMap(weights.toSortedMap()))

    init {
        require(weights.keys.none { it.isBlank() }) {
            "Candidate weight IDs must not be blank"
        }
        require(sourceVersion.isNotBlank()) {
            "Candidate weight source version must not be blank"
        }
    }

    operator fun get(entryId: String): CommonOccurrenceCandidateWeight? = weights[entryId]

    // Ordinary (very high / high) candidates are capped together; unknown entries count as neutral.
    fun effectiveSupport(entryIds: Collection<String>): Double {
        var ordinarySupport = 0.0
        var nonOrdinarySupport = 0.0
        // Duplicate IDs count once. For example, HIGH 0.7 and HIGH 0.6 give 1.3, which is capped
        // to 1.0; adding an unknown ID (1.0) and a LIMITED 0.2 gives a total of 2.2.
        entryIds.distinct().forEach { entryId ->
            val candidate = weights[entryId]
            when (candidate?.classification) {
                CommonOccurrenceClassification.VERY_HIGH,
                CommonOccurrenceClassification.HIGH ->
                    ordinarySupport += candidate.value
                else -> nonOrdinarySupport += candidate?.value ?: NEUTRAL_WEIGHT
            }
        }
        return ordinarySupport.coerceAtMost(MAXIMUM_ORDINARY_SUPPORT) + nonOrdinarySupport
    }

    companion object {
        const val NEUTRAL_SOURCE_VERSION = "common-occurrence-neutral-v1"
        private const val NEUTRAL_WEIGHT = 1.0
        private const val MAXIMUM_ORDINARY_SUPPORT = 1.0

        /**
         * With no weights, every ID is neutral, so effectiveSupport equals the number of distinct
         * IDs.
         */
        fun neutral(): CommonOccurrenceCandidateWeights = CommonOccurrenceCandidateWeights(
            weights = emptyMap(),
            sourceVersion = NEUTRAL_SOURCE_VERSION
        )
    }
}
