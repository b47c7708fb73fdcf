/*
 * Lists the two kinds, Contains and CoOccurs, that DreamWorldEdge.kind can take.
 */
package com.meldelia.app.core.analysis.dreamworld

enum class DreamWorldEdgeKind {
    Contains,
    CoOccurs,
}
