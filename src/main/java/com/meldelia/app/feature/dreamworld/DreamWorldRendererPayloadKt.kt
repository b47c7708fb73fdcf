/*
 * Turns a computed layout and its snapshot into the flat renderer payload. Node entries come from
 * the layout, pairing each node's data with its laid-out position and radius. Edge entries come
 * straight from the snapshot, not the layout. Evidence on both is reduced to text labels with
 * duplicates removed, so two evidence items with the same excerpt yield one label.
 */
@file:JvmName("DreamWorldRendererPayloadKt")

package com.meldelia.app.feature.dreamworld

import com.meldelia.app.core.analysis.dreamworld.DreamWorldEvidence
import com.meldelia.app.core.analysis.dreamworld.DreamWorldLayout
import com.meldelia.app.core.analysis.dreamworld.DreamWorldSnapshot

fun DreamWorldLayout.toRendererPayload(snapshot: DreamWorldSnapshot): DreamWorldRendererPayload {
    val payloadNodes = nodes.map { laidOut ->
        val node = laidOut.node
        DreamWorldRendererNode(
            node.id,
            node.label,
            node.kind.name,
            laidOut.position.x,
            laidOut.position.y,
            laidOut.position.z,
            laidOut.radius,
            node.frequency,
            node.importanceScore,
            node.recencyScore,
            node.emotionalValence,
            node.supportingDreamIds,
            node.evidence.map { it.evidenceLabel() }.distinct(),
        )
    }

    val payloadEdges = snapshot.edges.map { edge ->
        DreamWorldRendererEdge(
            edge.sourceId,
            edge.targetId,
            edge.kind.name,
            edge.strength,
            edge.frequency,
            edge.supportingDreamIds,
            edge.evidence.map { it.evidenceLabel() }.distinct(),
        )
    }

    return DreamWorldRendererPayload(snapshot.dreamCount, snapshot.ruleVersion, payloadNodes, payloadEdges)
}

private fun DreamWorldEvidence.evidenceLabel(): String {
    // Prefers a non-blank excerpt, then a non-blank rule id, else the source enum name; for
    // example, an excerpt of "  " with rule id "r1" gives "r1".
    return excerpt?.takeIf { it.isNotBlank() } ?: ruleId?.takeIf { it.isNotBlank() } ?: source.name
}
