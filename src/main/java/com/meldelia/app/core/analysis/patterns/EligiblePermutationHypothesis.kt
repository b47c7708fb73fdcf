package com.meldelia.app.core.analysis.patterns

/** Permutation hypothesis together with its observed table and metrics. */
internal data class EligiblePermutationHypothesis(
    val hypothesis: PermutationHypothesis,
    val observedTable: ContingencyTable,
    val metrics: RelationshipMetrics,
)
