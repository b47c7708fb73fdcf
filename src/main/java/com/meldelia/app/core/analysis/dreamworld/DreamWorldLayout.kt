/*
 * Holds a layout as nothing more than an ordered list of DreamWorldLayoutNode entries.
 */
package com.meldelia.app.core.analysis.dreamworld

data class DreamWorldLayout(
    val nodes: List<DreamWorldLayoutNode>,
)
