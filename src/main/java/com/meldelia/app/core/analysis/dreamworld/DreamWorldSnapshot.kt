/*
 * Bundles a dream count, node and edge lists, and a rule version defaulting to 1.
 */
package com.meldelia.app.core.analysis.dreamworld

data class DreamWorldSnapshot(
    val dreamCount: Int,
    val nodes: List<DreamWorldNode>,
    val edges: List<DreamWorldEdge>,
    val ruleVersion: Int = 1
)
