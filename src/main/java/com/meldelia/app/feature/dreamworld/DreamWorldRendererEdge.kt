/*
 * Renderer input for a link joining a and b, with its kind, strength, frequency and sources.
 */
package com.meldelia.app.feature.dreamworld

data class DreamWorldRendererEdge(val a: String, val b: String, val kind: String, val strength: Double, val frequency: Int, val dreams: List<String>, val evidence: List<String>)
