/*
 * Immutable edge joining sourceId to targetId, typed by kind, carrying numeric scores, a
 * confidence level, supporting dream ids and evidence records.
 */
package com.meldelia.app.core.analysis.dreamworld

data class DreamWorldEdge(
    val id: String,
    val sourceId: String,
    val targetId: String,
    val kind: DreamWorldEdgeKind,
    val strength: Double,
    val frequency: Int,
    val recencyScore: Double,
    val emotionalValence: Double,
    val confidence: DreamWorldConfidence,
    val supportingDreamIds: List<String>,
    val evidence: List<DreamWorldEvidence>,
)
