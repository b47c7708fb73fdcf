/*
 * Turns per-entry common-occurrence results into one summary of how many recent entries look like
 * everyday exposure, or returns null when too few were analyzed. Only results with a score take
 * part. Two config gates must both pass before anything is counted: a minimum number of scored
 * entries, and a minimum share of the recent entries.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import kotlin.math.roundToInt

class EverydayExposureAnalyzer(
    private val config: CommonOccurrenceConfig = CommonOccurrenceConfig.Production,
) {
    fun analyze(
        recentEntryCount: Int,
        results: List<CommonOccurrenceResult>,
    ): EverydayExposureSummary? {
        require(recentEntryCount >= 0) { "Recent entry count must not be negative" }
        // Keeps publishable.size divided by recentEntryCount at 1 or below.
        require(results.size <= recentEntryCount) { "Results must fit the recent entry count" }

        // Results with a null score are dropped here, and every gate and count below uses only the
        // scored ones.
        val publishable = results.filter { it.score !== null }
        if (publishable.size < config.aggregateMinimumAnalyzedEntries) return null
        // Too few of the recent entries were analyzed to publish a summary.
        if (recentEntryCount == 0 || publishable.size.toDouble() / recentEntryCount < config.aggregateMinimumCoverage) {
            // Also taken when recentEntryCount is zero, which the checks above allow only with
            // empty results, so the ratio never divides by zero.
            return null
        }

        // The percentage is this count over the scored entries: 7 of 9 gives 77.8, which rounds to
        // 78.
        val highEverydayCount = publishable.count {
            it.classification == CommonOccurrenceClassification.HIGH ||
                it.classification == CommonOccurrenceClassification.VERY_HIGH
        }
        return EverydayExposureSummary(
            recentEntryCount = recentEntryCount,
            analyzedCount = publishable.size,
            highEverydayCount = highEverydayCount,
            percentage = (highEverydayCount * 100.0 / publishable.size).roundToInt(),
            commonWordCount = publishable.count { it.wordCommonness.value.atLeast(BREAKDOWN_THRESHOLD) },
            highOpportunityCount = publishable.count { it.opportunity.value.atLeast(BREAKDOWN_THRESHOLD) },
            strongSemanticRelationshipCount = publishable.count {
                it.semanticDependence.value.atLeast(BREAKDOWN_THRESHOLD)
            },
            familiarWitnessCount = publishable.count {
                it.sourceExposure.value.atLeast(BREAKDOWN_THRESHOLD)
            },
        )
    }

    private companion object {
        /**
         * An entry counts in a breakdown when its factor value is at least this, and one entry may
         * count toward several breakdowns.
         */
        const val BREAKDOWN_THRESHOLD = 0.70

        /**
         * A null factor value counts as below any threshold.
         */
        fun Double?.atLeast(threshold: Double): Boolean = this !== null && this >= threshold
    }
}
