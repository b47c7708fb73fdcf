/*
 * Renderer input for one map node: id, label, 3D position, radius, weighting scores, valence and
 * linked dreams.
 */
package com.meldelia.app.feature.dreamworld

data class DreamWorldRendererNode(val id: String, val label: String, val kind: String, val x: Double, val y: Double, val z: Double, val radius: Double, val frequency: Int, val importance: Double, val recency: Double, val valence: Double, val dreams: List<String>, val evidence: List<String>)
