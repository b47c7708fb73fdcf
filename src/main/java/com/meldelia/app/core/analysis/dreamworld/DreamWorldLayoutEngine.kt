/*
 * Computes a 3D position and drawing radius for every node of a snapshot with a fixed-length force
 * simulation. Nodes are sorted by id, seeded on rings by kind at a height set by recency, then
 * moved each pass by pairwise repulsion, edge springs and a pull back to their recency height. A
 * single positions map carries state between passes, while forces are rebuilt every pass. Finally
 * x and z are stretched and radii are derived from importance and frequency.
 */
package com.meldelia.app.core.analysis.dreamworld

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The simulation runs exactly this many passes with no convergence check, and the init block
 * rejects zero or negative counts.
 */
class DreamWorldLayoutEngine(
    private val iterations: Int = 36,
) {
    init {
        require(iterations > 0) { "Layout requires at least one iteration" }
    }

    fun layout(snapshot: DreamWorldSnapshot): DreamWorldLayout {
        // Sorting by id makes seed indices and output order independent of input order, so the
        // same snapshot always yields the same layout.
        val nodes = snapshot.nodes.sortedBy { it.id }
        if (nodes.isEmpty()) return DreamWorldLayout(emptyList())
        val positions = nodes.mapIndexed { index, node ->
            node.id to initialPosition(node, index, nodes.size)
        }.toMap().toMutableMap()

        repeat(iterations) {
            // All forces of a pass are summed before any position moves, so node order within a
            // pass does not change the result.
            val forces = nodes.associate { it.id to MutableVector() }.toMutableMap()
            // Pairwise repulsion between all nodes
            for (i in nodes.indices) {
                for (j in i + 1 until nodes.size) {
                    val first = nodes[i]
                    val second = nodes[j]
                    val delta = positions.getValue(first.id).vectorBetween(positions.getValue(second.id))
                    // The clamp avoids dividing by zero, but normalized returns a zero vector for
                    // nearly coincident nodes, so exactly overlapping nodes exert no push on each
                    // other.
                    val distance = delta.length.coerceAtLeast(MIN_DISTANCE)
                    // Inverse square: at distance 0.3 the repulsion is 0.09 / 0.09 = 1.0, which
                    // the step clamp later cuts to 0.75.
                    val repulsion = REPULSION / (distance * distance)
                    forces.getValue(first.id).subtract(delta.normalized().scaled(repulsion))
                    forces.getValue(second.id).add(delta.normalized().scaled(repulsion))
                }
            }
            // Edges act as springs; stronger edges have a shorter rest length
            for (edge in snapshot.edges) {
                // Edges naming ids absent from the snapshot are skipped, which keeps the getValue
                // calls below from throwing.
                val source = positions[edge.sourceId] ?: continue
                val target = positions[edge.targetId] ?: continue
                val delta = source.vectorBetween(target)
                val distance = delta.length.coerceAtLeast(MIN_DISTANCE)
                // Strength is clamped to [0, 1], so strength 1 gives a rest length of 0.9 and
                // strength 0 gives 2.9.
                val weakSimilarityGap = (1.0 - edge.strength.coerceIn(0.0, 1.0)) * EDGE_DISTANCE_RANGE
                val targetDistance = MIN_EDGE_DISTANCE + weakSimilarityGap
                // Positive when the edge is longer than its rest length, pulling the ends
                // together, and negative when shorter, pushing them apart.
                val attraction = (distance - targetDistance) * EDGE_SPRING
                val force = delta.normalized().scaled(attraction)
                forces.getValue(edge.sourceId).add(force)
                forces.getValue(edge.targetId).subtract(force)
            }
            // Pull each node towards its recency height, then apply a clamped step
            for (node in nodes) {
                val position = positions.getValue(node.id)
                // Recency 1 anchors at 2.5 and recency 0 at -2.5, matching the seed height in
                // initialPosition.
                val anchorY = node.recencyScore * TIME_RANGE - TIME_RANGE / 2.0
                val force = forces.getValue(node.id)
                force.y += (anchorY - position.y) * TIME_ANCHOR
                // Each axis moves at most 0.75 per pass, so large close-range forces cannot fling
                // a node far.
                positions[node.id] = DreamWorldPosition(
                    x = position.x + force.x.coerceIn(-MAX_STEP, MAX_STEP),
                    y = position.y + force.y.coerceIn(-MAX_STEP, MAX_STEP),
                    z = position.z + force.z.coerceIn(-MAX_STEP, MAX_STEP),
                )
            }
        }

        val laidOut = nodes.map { node ->
            val position = positions.getValue(node.id)
            // Only x and z are stretched by 1.1; y keeps the recency scale.
            node to position.copy(x = position.x * HORIZONTAL_SPREAD_FACTOR, z = position.z * HORIZONTAL_SPREAD_FACTOR)
        }
        return DreamWorldLayout(laidOut.map { (node, position) -> DreamWorldLayoutNode(node, position, nodeRadius(node)) })
    }

    private fun initialPosition(
        node: DreamWorldNode,
        index: Int,
        count: Int,
    ): DreamWorldPosition {
        val angle = stableAngle(node.id, index, count)
        // The ring grows with the enum ordinal, from 1.4 for Dream to 2.72 for Theme, so
        // reordering the enum moves nodes.
        val ring = 1.4 + (node.kind.ordinal * 0.22)
        val y = node.recencyScore * TIME_RANGE - TIME_RANGE / 2.0
        return DreamWorldPosition(
            x = cos(angle) * ring,
            y = y,
            z = sin(angle) * ring,
        )
    }

    private fun stableAngle(
        id: String,
        index: Int,
        count: Int,
    ): Double {
        // Long multiplication wraps on overflow; only the low 16 bits are used below, mapped onto
        // [0, 2π].
        val hash = id.fold(17L) { acc, char -> acc * 31L + char.code.toLong() }
        val hashAngle = (hash and 0xFFFFL).toDouble() / 0xFFFFL.toDouble() * TWO_PI
        // The index term adds a fraction of the golden angle, separating nodes whose hashes give
        // the same angle.
        return hashAngle + (index.toDouble() / max(count, 1).toDouble()) * GOLDEN_ANGLE
    }

    /**
     * Example: importance 0.25 and frequency 10 give 0.24 + 0.5 * 0.66 + 8 * 0.045 = 0.93.
     */
    private fun nodeRadius(node: DreamWorldNode): Double =
        MIN_NODE_RADIUS + sqrt(node.importanceScore.coerceIn(0.0, 1.0)) * IMPORTANCE_RADIUS +
            minOf(node.frequency, MAX_FREQUENCY_FOR_RADIUS) * FREQUENCY_RADIUS

    /**
     * Points from the receiver to other, so the result is other minus this.
     */
    private fun DreamWorldPosition.vectorBetween(other: DreamWorldPosition): MutableVector =
        MutableVector(
            x = other.x - x,
            y = other.y - y,
            z = other.z - z,
        )

    private data class MutableVector(
        var x: Double = 0.0,
        var y: Double = 0.0,
        var z: Double = 0.0,
    ) {
        val length: Double get() = kotlin.math.sqrt(x * x + y * y + z * z)

        fun add(other: MutableVector) {
            x += other.x
            y += other.y
            z += other.z
        }

        fun subtract(other: MutableVector) {
            x -= other.x
            y -= other.y
            z -= other.z
        }

        fun scaled(factor: Double): MutableVector =
            MutableVector(
                x = x * factor,
                y = y * factor,
                z = z * factor,
            )

        fun normalized(): MutableVector =
            if (length < MIN_DISTANCE) MutableVector() else scaled(1.0 / length)
    }

    private companion object {
        const val MIN_DISTANCE = 0.001
        const val TWO_PI = 6.283185307179586
        const val GOLDEN_ANGLE = 2.399963229728653

        const val TIME_RANGE = 5.0
        const val TIME_ANCHOR = 0.16
        const val REPULSION = 0.09
        const val EDGE_SPRING = 0.04
        const val EDGE_DISTANCE_RANGE = 2.0
        const val MIN_EDGE_DISTANCE = 0.9
        const val MAX_STEP = 0.75
        const val HORIZONTAL_SPREAD_FACTOR = 1.1
        const val MIN_NODE_RADIUS = 0.24
        const val IMPORTANCE_RADIUS = 0.66
        const val FREQUENCY_RADIUS = 0.045
        const val MAX_FREQUENCY_FOR_RADIUS = 8
    }
}
