/*
 * Immutable snapshot of one dream: its id, event time, integer significance and emotional valence.
 */
package com.meldelia.app.core.analysis.dreamworld

import java.time.Instant

data class DreamWorldDreamContext(
    val id: String,
    val eventAt: Instant,
    val significance: Int,
    val emotionalValence: Double,
)
