package com.meldelia.app.core.analysis.dreamworld

/**
 * position already includes the horizontal spread. radius comes from importance and capped
 * frequency.
 */
internal data class DreamWorldLayoutNode(
    val node: DreamWorldNode,
    val position: DreamWorldPosition,
    val radius: Double,
)
