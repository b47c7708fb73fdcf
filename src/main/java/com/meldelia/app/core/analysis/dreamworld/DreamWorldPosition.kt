package com.meldelia.app.core.analysis.dreamworld

data class DreamWorldPosition(val x: Double, val y: Double, val z: Double)
