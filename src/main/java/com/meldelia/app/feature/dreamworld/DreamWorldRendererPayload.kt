/*
 * Carries one dream world's dream count, rule version, nodes and edges to the renderer.
 */
package com.meldelia.app.feature.dreamworld

data class DreamWorldRendererPayload(
    val dreamCount: Int,
    val ruleVersion: Int,
    val nodes: List<DreamWorldRendererNode>,
    val edges: List<DreamWorldRendererEdge>,
)
