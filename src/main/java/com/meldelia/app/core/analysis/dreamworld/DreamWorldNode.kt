/*
 * Layout input: the id sets order and angle, the kind the start ring, recency the height, and
 * importance with frequency the radius.
 */
package com.meldelia.app.core.analysis.dreamworld

data class DreamWorldNode(
    val id: String,
    val kind: DreamWorldNodeKind,
    val label: String,
    val frequency: Int,
    val importanceScore: Double,
    val recencyScore: Double,
    val emotionalValence: Double,
    val supportingDreamIds: List<String>,
    val evidence: List<DreamWorldEvidence>,
)
