/*
 * Holds one path vertex, position plus RGBA color, packed by DreamMapMesh.paths.
 */
package com.meldelia.app.feature.dreamworld

internal data class LineVertex(
    val x: Float,
    val y: Float,
    val z: Float,
    val red: Float,
    val green: Float,
    val blue: Float,
    val alpha: Float,
)
