package com.meldelia.app.core.analysis.patterns

/**
 * Evidence for one permutation test.
 */
data class PermutationTestResult(
    val hypothesisId: String,
    val observedTable: ContingencyTable,
    val metrics: RelationshipMetrics,
    val observedStatistic: Int,
    val permutationCount: Int,
    val extremePermutationCount: Int,
    val rawProbability: Double,
)
