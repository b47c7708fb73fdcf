/*
 * Tests whether a touch has moved at least the slop distance.
 */
@file:JvmName("DreamMapSurfaceKt")

package com.meldelia.app.feature.dreamworld

fun hasExceededDragThreshold(
    downX: Float,
    downY: Float,
    currentX: Float,
    currentY: Float,
    touchSlop: Float,
): Boolean {
    val dx = currentX - downX
    val dy = currentY - downY
    // Compares squares, avoiding sqrt.
    return (dx * dx) + (dy * dy) >= touchSlop * touchSlop
}
