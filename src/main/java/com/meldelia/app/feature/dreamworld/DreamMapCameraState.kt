/*
 * Immutable orbit camera around a target point. Orbit, zoom, focus and fit each return an adjusted
 * copy, so callers must keep the returned value. Project turns a node into screen pixels by
 * perspective, and hitTest runs each node through project to pick what lies under a touch point.
 */
package com.meldelia.app.feature.dreamworld

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan

/**
 * Pure perspective camera orbiting a target point.
 */
data class DreamMapCameraState(
    val yaw: Double = 0.0,
    val pitch: Double = 0.15,
    val distance: Double = 12.0,
    val targetX: Double = 0.0,
    val targetY: Double = 0.0,
    val targetZ: Double = 0.0,
) {
    data class Projection(val x: Double, val y: Double, val depth: Double, val radius: Double)

    fun orbit(
        deltaYaw: Double,
        deltaPitch: Double,
    ): DreamMapCameraState = copy(
        yaw = yaw + deltaYaw,
        pitch = (pitch + deltaPitch).coerceIn(-1.25, 1.25),
    )

    fun zoom(multiplier: Double): DreamMapCameraState = copy(
        distance = (distance * multiplier).coerceIn(MIN_DISTANCE, MAX_DISTANCE),
    )

    fun focus(node: DreamWorldRendererNode): DreamMapCameraState = copy(
        targetX = node.x,
        targetY = node.y,
        targetZ = node.z,
        distance = distance.coerceAtMost(12.0),
    )

    fun fit(nodes: List<DreamWorldRendererNode>): DreamMapCameraState {
        if (nodes.isEmpty()) return this
        val centerX = nodes.map { it.x }.average()
        val centerY = nodes.map { it.y }.average()
        val centerZ = nodes.map { it.z }.average()
        // Largest per-axis offset from the center, padded by the node's own radius
        val extent = nodes.maxOf { node ->
            max(max(abs(node.x - centerX), abs(node.y - centerY)), abs(node.z - centerZ)) + node.radius
        }
        return copy(
            targetX = centerX,
            targetY = centerY,
            targetZ = centerZ,
            distance = (extent * 3.5).coerceIn(8.0, MAX_DISTANCE),
        )
    }

    fun eye(): DoubleArray {
        val cosPitch = cos(pitch)
        val x = targetX + distance * sin(yaw) * cosPitch
        val y = targetY + distance * sin(pitch)
        val z = targetZ + distance * cos(yaw) * cosPitch
        return doubleArrayOf(x, y, z)
    }

    fun project(
        node: DreamWorldRendererNode,
        width: Double,
        height: Double,
    ): Projection? {
        if (width <= 0.0 || height <= 0.0) return null
        val dx = node.x - targetX
        val dy = node.y - targetY
        val dz = node.z - targetZ
        // The node offset is turned by yaw, then pitch, into camera space. Depth is distance minus
        // the offset's part along the eye direction, the same direction eye uses.
        val x1 = cos(yaw) * dx - sin(yaw) * dz
        val y1 = cos(pitch) * dy - sin(pitch) * (sin(yaw) * dx + cos(yaw) * dz)
        val depth = distance - sin(pitch) * dy - cos(pitch) * (sin(yaw) * dx + cos(yaw) * dz)
        // Rejects nodes at, behind or very near the eye, so scale never divides by zero or flips
        // sign.
        if (depth <= 0.1) return null
        // Pixels per world unit at this depth, with the 45° vertical field of view filling the
        // full height.
        val scale = height / (tan(FOV_RADIANS / 2.0) * 2.0 * depth)
        return Projection(
            x = width / 2.0 + x1 * scale,
            y = height / 2.0 - y1 * scale,
            depth = depth,
            radius = node.radius * scale,
        )
    }

    fun hitTest(
        nodes: List<DreamWorldRendererNode>,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
    ): DreamWorldRendererNode? = nodes
        .asSequence()
        .mapNotNull { node -> project(node, width, height)?.let { projection -> node to projection } }
        .filter { (_, projection) ->
            val hitRadius = max(projection.radius, 24.0)
            val dx = projection.x - x
            val dy = projection.y - y
            dx * dx + dy * dy <= hitRadius * hitRadius
        }
        .minByOrNull { (_, projection) -> projection.depth }
        ?.first

    companion object {
        const val MIN_DISTANCE = 3.0
        const val MAX_DISTANCE = 80.0

        const val FOV_DEGREES = 45.0
        private val FOV_RADIANS = Math.toRadians(FOV_DEGREES)
    }
}
