/*
 * Enumerates the two confidence levels, Explicit and Derived, that a DreamWorldEdge records.
 */
package com.meldelia.app.core.analysis.dreamworld

enum class DreamWorldConfidence {
    Explicit,
    Derived,
}
