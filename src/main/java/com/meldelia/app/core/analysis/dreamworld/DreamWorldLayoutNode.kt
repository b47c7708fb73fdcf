/*
 * One laid-out node: the input node, its final stretched position and its drawing radius.
 */
package com.meldelia.app.core.analysis.dreamworld

data class DreamWorldLayoutNode(
    val node: DreamWorldNode,
    val position: DreamWorldPosition,
    val radius: Double,
)
