/*
 * Holds aggregate counts for recent entries and checks on creation that they are consistent with
 * each other.
 */
package com.meldelia.app.core.analysis.commonoccurrence

data class EverydayExposureSummary(
    val recentEntryCount: Int,
    val analyzedCount: Int,
    val highEverydayCount: Int,
    val percentage: Int,
    val commonWordCount: Int,
    val highOpportunityCount: Int,
    val strongSemanticRelationshipCount: Int,
    val familiarWitnessCount: Int,
) {
    init {
        require(recentEntryCount >= 0) { "Recent entry count must not be negative" }
        // The counts nest, with highEverydayCount at most analyzedCount and analyzedCount at most
        // recentEntryCount, so 9 analyzed of 12 recent allows at most 9 high.
        require(analyzedCount in 0..recentEntryCount) { "Analyzed count must fit recent entries" }
        require(highEverydayCount in 0..analyzedCount) { "High everyday count must fit analyzed entries" }
        require(percentage in 0..100) { "Percentage must be within 0..100" }
        // Each breakdown count is checked against analyzedCount on its own, so because they can
        // overlap, their sum may exceed it.
        listOf(
            commonWordCount,
            highOpportunityCount,
            strongSemanticRelationshipCount,
            familiarWitnessCount,
        ).forEach { require(it in 0..analyzedCount) { "Breakdown count must fit analyzed entries" } }
    }
}
