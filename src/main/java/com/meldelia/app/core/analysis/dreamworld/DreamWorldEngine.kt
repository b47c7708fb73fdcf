/*
 * Builds a graph snapshot of a set of dream entries by running the dream analysis first and then
 * turning each dream into a dream node. Each dream node gets Contains edges to the person, theme
 * and emotion nodes drawn from the entry's own fields and from accepted analysis findings.
 * CoOccurs edges then join every pair of non-dream nodes that appear in the same dream. Nodes and
 * edges are accumulated in insertion-ordered maps keyed by string id, so a value that recurs
 * across dreams merges its supporting dream ids, evidence and scores. These accumulators are
 * turned into immutable models and sorted at the end, so the output order is stable.
 */
package com.meldelia.app.core.analysis.dreamworld

import com.meldelia.app.core.analysis.dreams.DreamAnalysisEngine
import com.meldelia.app.core.analysis.dreams.DreamFeature
import com.meldelia.app.core.analysis.dreams.DreamFeatureKind
import com.meldelia.app.core.analysis.dreams.DreamOverride
import com.meldelia.app.core.analysis.dreams.DreamSnapshot
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.dreamTitleFromNarrative
import java.util.Locale

class DreamWorldEngine(private val dreamAnalysisEngine: DreamAnalysisEngine) {
    /**
     * Runs the analysis engine over the entries with any overrides (none by default), then builds
     * the graph from the resulting snapshot.
     */
    suspend fun build(entries: List<SynchronicityEntry>, overrides: List<DreamOverride> = emptyList()): DreamWorldSnapshot {
        val analysis = dreamAnalysisEngine.analyze(entries, overrides)
        return buildSnapshot(analysis)
    }

    private fun buildSnapshot(snapshot: DreamSnapshot): DreamWorldSnapshot {
        // A dream's valence is the mean valence of its accepted Emotion findings. For example, Joy
        // plus Fear gives (1 + -1) / 2 = 0, and a dream with no emotion findings also gets 0.
        val contexts = snapshot.dreams.map { dream ->
            DreamWorldDreamContext(
                id = dream.entry.id,
                eventAt = dream.entry.eventAt,
                significance = dream.entry.significance,
                emotionalValence = dream.findings
                    .filter { it.accepted && it.feature.kind == DreamFeatureKind.Emotion }
                    .map { it.feature.emotionalValence }
                    .averageOrZero()
            )
        }
        // Keyed by entry id; if two dreams share an id, the later context replaces the earlier
        // one.
        val contextById = contexts.associateBy { it.id }
        val dreamRecencyById = recencyScores(contexts)
        val nodes = linkedMapOf<String, MutableNode>()
        val edges = linkedMapOf<String, MutableEdge>()
        val nodeIdsByDreamId = linkedMapOf<String, MutableSet<String>>()

        // Dreams are walked in id order, so the first dream to create a shared node fixes its
        // label and the node's insertion order, whatever order the analysis returned.
        snapshot.dreams.sortedBy { it.entry.id }.forEach { dream ->
            val entry = dream.entry
            // Cannot fail, because the contexts were built from these same dreams.
            val context = checkNotNull(contextById[entry.id])
            val dreamRecency = dreamRecencyById.getValue(entry.id)
            // The label falls back from the trimmed trigger event, to a title derived from the
            // notes, to the literal "Dream".
            val dreamLabel = entry.triggerEvent.trim().ifBlank { dreamTitleFromNarrative(entry.notes.orEmpty()) }
                .ifBlank { "Dream" }
            // Importance is significance clamped to 0..5 and scaled to 0..1, so 3 gives 0.6, 8
            // gives 1.0 and -2 gives 0.0.
            val dreamNode = addNode(
                nodes = nodes,
                id = dreamNodeId(entry.id),
                kind = DreamWorldNodeKind.Dream,
                label = dreamLabel,
                context = context,
                recencyScore = dreamRecency,
                importanceScore = entry.significance.coerceIn(0, 5) / 5.0
            ).also { addEvidence(it, DreamWorldEvidence(entry.id, DreamWorldEvidenceSource.UserProvided)) }
            // Collects the non-dream node ids touched by this dream; this set feeds co-occurrence,
            // and the dream node itself is never added, so no CoOccurs edge points at a dream
            // node.
            val supportedNodeIds = nodeIdsByDreamId.getOrPut(entry.id) { linkedSetOf() }

            addUserNode(nodes, edges, supportedNodeIds, dreamNode, DreamWorldNodeKind.Person, entry.people, context, dreamRecency)
            // Tags become theme nodes, except the tag "dream" in any letter case.
            addUserNode(
                nodes,
                edges,
                supportedNodeIds,
                dreamNode,
                DreamWorldNodeKind.Theme,
                entry.tags.filterNot { it.equals("dream", ignoreCase = true) },
                context,
                dreamRecency
            )

            // Only accepted findings make nodes; Emotion features become Emotion nodes and every
            // other feature kind becomes a Theme node keyed by the feature's storage key.
            dream.findings.filter { it.accepted }.forEach { finding ->
                val kind = if (finding.feature.kind == DreamFeatureKind.Emotion) DreamWorldNodeKind.Emotion else DreamWorldNodeKind.Theme
                val node = addNode(
                    nodes = nodes,
                    id = featureNodeId(finding.feature.storageKey),
                    kind = kind,
                    label = finding.feature.displayLabel,
                    context = context,
                    recencyScore = dreamRecency,
                    importanceScore = 0.0
                )
                // Each piece of rule evidence is stored with its rule id and excerpt, tied to this
                // dream.
                finding.evidence.forEach { evidence ->
                    addEvidence(
                        node,
                        DreamWorldEvidence(
                            dreamId = entry.id,
                            source = DreamWorldEvidenceSource.DreamFeatureRule,
                            ruleId = evidence.ruleId,
                            excerpt = evidence.excerpt
                        )
                    )
                }
                supportedNodeIds += node.id
                // The edge receives only this dream's share of the node's evidence; repeats are
                // removed later by distinct() in toModel.
                addContainsEdge(
                    edges = edges,
                    dreamNode = dreamNode,
                    semanticNode = node,
                    evidence = node.evidence.filter { it.dreamId == entry.id },
                    confidence = DreamWorldConfidence.Derived
                )
            }
        }

        val coOccurrenceEdges = buildCoOccurrenceEdges(
            nodeIdsByDreamId = nodeIdsByDreamId,
            contextsByDreamId = contextById,
            recencyByDreamId = dreamRecencyById
        )

        // Contains and CoOccurs edges are merged into one list ordered by edge id.
        val modelEdges = (edges.values + coOccurrenceEdges.values)
            .map { edge -> edge.toModel(dreamRecencyById) }
            .sortedBy(DreamWorldEdge::id)

        // Nodes are ordered by kind storage key, then by case-folded label, then by id as a
        // tiebreak.
        return DreamWorldSnapshot(
            dreamCount = contexts.size,
            nodes = nodes.values.map { it.toModel(contexts.size, dreamRecencyById) }
                .sortedWith(compareBy<DreamWorldNode>({ it.kind.storageKey }, { normalize(it.label) }, { it.id })),
            edges = modelEdges
        )
    }

    /**
     * Adds user-entered values as nodes of the given kind and links each to the dream with an
     * Explicit Contains edge. Values are trimmed, blanks are dropped, and values that differ only
     * in case are merged within one dream, keeping the first spelling. For example, "Cat" and "
     * cat" make one node.
     */
    private fun addUserNode(
        nodes: MutableMap<String, MutableNode>,
        containsEdges: MutableMap<String, MutableEdge>,
        semanticIds: MutableSet<String>,
        dreamNode: MutableNode,
        kind: DreamWorldNodeKind,
        values: List<String>,
        context: DreamWorldDreamContext,
        recencyScore: Double
    ) {
        values.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { normalize(it) }
            .forEach { value ->
                val node = addNode(
                    nodes = nodes,
                    id = valueNodeId(kind, value),
                    kind = kind,
                    label = value,
                    context = context,
                    recencyScore = recencyScore,
                    importanceScore = 0.0
                ).also { addEvidence(it, DreamWorldEvidence(context.id, DreamWorldEvidenceSource.UserProvided, excerpt = value)) }
                semanticIds += node.id
                addContainsEdge(
                    edges = containsEdges,
                    dreamNode = dreamNode,
                    semanticNode = node,
                    evidence = node.evidence.filter { it.dreamId == context.id },
                    confidence = DreamWorldConfidence.Explicit
                )
            }
    }

    /**
     * Creates the edge only on first sight of a dream/node pair, so the confidence passed on that
     * first call is the one that stays.
     */
    private fun addContainsEdge(
        edges: MutableMap<String, MutableEdge>,
        dreamNode: MutableNode,
        semanticNode: MutableNode,
        evidence: List<DreamWorldEvidence>,
        confidence: DreamWorldConfidence
    ) {
        val id = edgeId(DreamWorldEdgeKind.Contains, dreamNode.id, semanticNode.id)
        val edge = edges.getOrPut(id) {
            MutableEdge(
                id = id,
                sourceId = dreamNode.id,
                targetId = semanticNode.id,
                kind = DreamWorldEdgeKind.Contains,
                confidence = confidence
            )
        }
        // Recovers the entry id by stripping the prefix that dreamNodeId added.
        edge.supportingDreamIds += dreamNode.id.removePrefix("dream:")
        edge.evidence += evidence
    }

    /**
     * Walks dreams in id order and each dream's node ids in sorted order, so the source is always
     * the lexicographically smaller id. A dream with n nodes adds n(n-1)/2 pairs; for example, 4
     * nodes give 6 pairs.
     */
    private fun buildCoOccurrenceEdges(
        nodeIdsByDreamId: Map<String, Set<String>>,
        contextsByDreamId: Map<String, DreamWorldDreamContext>,
        recencyByDreamId: Map<String, Double>
    ): Map<String, MutableEdge> {
        val edges = linkedMapOf<String, MutableEdge>()
        nodeIdsByDreamId.toSortedMap().forEach { (dreamId, nodeIds) ->
            val stableNodeIds = nodeIds.sorted()
            // One edge per unordered pair of nodes seen in the same dream
            stableNodeIds.indices.forEach { leftIndex ->
                for (rightIndex in leftIndex + 1 until stableNodeIds.size) {
                    val sourceId = stableNodeIds[leftIndex]
                    val targetId = stableNodeIds[rightIndex]
                    val id = edgeId(DreamWorldEdgeKind.CoOccurs, sourceId, targetId)
                    val edge = edges.getOrPut(id) {
                        MutableEdge(
                            id = id,
                            sourceId = sourceId,
                            targetId = targetId,
                            kind = DreamWorldEdgeKind.CoOccurs,
                            confidence = DreamWorldConfidence.Derived
                        )
                    }
                    edge.supportingDreamIds += dreamId
                    edge.emotionalValences += contextsByDreamId.getValue(dreamId).emotionalValence
                    edge.evidence += DreamWorldEvidence(dreamId, DreamWorldEvidenceSource.CoOccurrence)
                }
            }
        }
        // Strength is frequency relative to the most frequent pair: a pair seen in 3 dreams, when
        // the top pair is seen in 6, gets 0.5. The fallback of 1 only covers an empty map.
        val maxFrequency = edges.values.maxOfOrNull { it.supportingDreamIds.size } ?: 1
        edges.values.forEach { edge ->
            edge.strength = edge.supportingDreamIds.size.toDouble() / maxFrequency
        }
        // An edge's recency is that of the newest dream supporting it.
        edges.values.forEach { edge ->
            edge.recencyScore = edge.supportingDreamIds.maxOfOrNull { recencyByDreamId.getValue(it) } ?: 0.0
        }
        return edges
    }

    /**
     * The first call for an id fixes the node's kind and label. Every call appends one recency,
     * importance and valence value, even for a dream already counted, while supportingDreamIds
     * stays a set.
     */
    private fun addNode(
        nodes: MutableMap<String, MutableNode>,
        id: String,
        kind: DreamWorldNodeKind,
        label: String,
        context: DreamWorldDreamContext,
        recencyScore: Double,
        importanceScore: Double
    ): MutableNode = nodes.getOrPut(id) { MutableNode(id = id, kind = kind, label = label) }.also { node ->
        node.supportingDreamIds += context.id
        node.recencyScores += recencyScore
        node.importanceScores += importanceScore
        node.emotionalValences += context.emotionalValence
    }

    // Maps each dream to 0..1 by its position between the oldest and newest dream
    private fun recencyScores(contexts: List<DreamWorldDreamContext>): Map<String, Double> {
        // With no contexts, this returns an empty map. If all dreams share one timestamp, each
        // gets 1.0. Otherwise, with oldest 1000 ms and newest 3000 ms, a dream at 2000 ms gets
        // 0.5.
        val oldest = contexts.minOfOrNull { it.eventAt.toEpochMilli() } ?: return emptyMap()
        val newest = contexts.maxOfOrNull { it.eventAt.toEpochMilli() } ?: oldest
        val range = (newest - oldest).toDouble()
        return contexts.associate { context ->
            context.id to if (range == 0.0) 1.0 else (context.eventAt.toEpochMilli() - oldest) / range
        }
    }

    /**
     * Mutable accumulator for one node across all dreams, converted once by toModel after every
     * dream has been added.
     */
    private class MutableNode(
        val id: String,
        val kind: DreamWorldNodeKind,
        val label: String
    ) {
        val supportingDreamIds: LinkedHashSet<String> = linkedSetOf()
        val evidence: MutableList<DreamWorldEvidence> = mutableListOf()
        val recencyScores: MutableList<Double> = mutableListOf()
        val importanceScores: MutableList<Double> = mutableListOf()
        val emotionalValences: MutableList<Double> = mutableListOf()

        /**
         * A Dream node's importance is the mean of its scaled significance values. Any other
         * node's importance is the share of dreams it appears in, so 3 of 10 gives 0.3, and
         * coerceAtLeast(1) avoids dividing by zero. Recency comes from the newest supporting
         * dream. Evidence is deduplicated and sorted by dream id, source name and rule id.
         */
        fun toModel(dreamCount: Int, recencyByDreamId: Map<String, Double>) = DreamWorldNode(
            id = id,
            kind = kind,
            label = label,
            frequency = supportingDreamIds.size,
            importanceScore = if (kind == DreamWorldNodeKind.Dream) importanceScores.averageOrZero() else supportingDreamIds.size.toDouble() / dreamCount.coerceAtLeast(1),
            recencyScore = supportingDreamIds.maxOfOrNull { recencyByDreamId.getValue(it) } ?: 0.0,
            emotionalValence = emotionalValences.averageOrZero(),
            supportingDreamIds = supportingDreamIds.toList().sorted(),
            evidence = evidence.distinct().sortedWith(compareBy<DreamWorldEvidence>({ it.dreamId }, { it.source.name }, { it.ruleId.orEmpty() }))
        )
    }

    /**
     * Mutable accumulator for one edge. The default strength of 1.0 remains for Contains edges,
     * because only buildCoOccurrenceEdges recomputes strength.
     */
    private class MutableEdge(
        val id: String,
        val sourceId: String,
        val targetId: String,
        val kind: DreamWorldEdgeKind,
        val confidence: DreamWorldConfidence
    ) {
        var recencyScore: Double = 0.0
        var strength: Double = 1.0
        val supportingDreamIds: LinkedHashSet<String> = linkedSetOf()
        val evidence: MutableList<DreamWorldEvidence> = mutableListOf()
        val emotionalValences: MutableList<Double> = mutableListOf()

        /**
         * Contains edges never set recencyScore, so they fall back to the newest supporting dream.
         * Their valence list is never filled, so their valence is 0.
         */
        fun toModel(recencyByDreamId: Map<String, Double>) = DreamWorldEdge(
            id = id,
            sourceId = sourceId,
            targetId = targetId,
            kind = kind,
            strength = strength,
            frequency = supportingDreamIds.size,
            recencyScore = recencyScore.takeIf { it > 0.0 } ?: (supportingDreamIds.maxOfOrNull { recencyByDreamId.getValue(it) } ?: 0.0),
            emotionalValence = emotionalValences.averageOrZero(),
            confidence = confidence,
            supportingDreamIds = supportingDreamIds.toList().sorted(),
            evidence = evidence.distinct().sortedWith(compareBy<DreamWorldEvidence>({ it.dreamId }, { it.source.name }))
        )
    }

    private companion object {
        fun normalize(value: String): String = value.trim().lowercase()
        fun dreamNodeId(entryId: String) = "dream:$entryId"
        fun featureNodeId(storageKey: String) = "feature:$storageKey"
        /**
         * The value is case-folded and trimmed, so spellings that differ only in case or
         * surrounding spaces share one node across dreams.
         */
        fun valueNodeId(kind: DreamWorldNodeKind, value: String) = "${kind.storageKey}:${normalize(value)}"
        /**
         * For example, edgeId(CoOccurs, "a", "b") gives "cooccurs:a->b".
         */
        fun edgeId(kind: DreamWorldEdgeKind, sourceId: String, targetId: String) = "${kind.name.lowercase()}:$sourceId->$targetId"

        fun addEvidence(node: MutableNode, evidence: DreamWorldEvidence) {
            node.evidence += evidence
        }

        /**
         * Guards against average() returning NaN on an empty collection.
         */
        fun DoubleArray.averageOrZero(): Double = if (isEmpty()) 0.0 else average()
        fun List<Double>.averageOrZero(): Double = if (isEmpty()) 0.0 else average()

        // Turns e.g. "NightTerror" or "night_terror" into "Night Terror" / "Night terror"
        val DreamFeature.displayLabel: String
            get() = Regex("([a-z])([A-Z])").replace(name, "$1 $2")
                .replace('_', ' ')
                .replaceFirstChar { it.uppercase(Locale.ROOT) }

        /**
         * Joy and Calm score +1, Fear, Sadness and Anger score -1, and every other feature is
         * neutral.
         */
        val DreamFeature.emotionalValence: Double
            get() = when (this) {
                DreamFeature.Joy, DreamFeature.Calm -> 1.0
                DreamFeature.Fear, DreamFeature.Sadness, DreamFeature.Anger -> -1.0
                else -> 0.0
            }
    }
}
