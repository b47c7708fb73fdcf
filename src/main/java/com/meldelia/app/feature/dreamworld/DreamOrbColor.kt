/*
 * Maps an emotional valence to one of three tones, and a tone to an RGB colour scaled by
 * intensity.
 */
package com.meldelia.app.feature.dreamworld

object DreamOrbColor {
    /**
     * NaN and infinities fall to MixedOrUnclear; both ±0.25 bounds are inclusive.
     */
    fun toneFor(valence: Double): DreamOrbTone = when {
        !valence.isFinite() -> DreamOrbTone.MixedOrUnclear
        valence >= 0.25 -> DreamOrbTone.Positive
        valence <= -0.25 -> DreamOrbTone.Difficult
        else -> DreamOrbTone.MixedOrUnclear
    }

    fun rgbFor(valence: Double, intensity: Float): FloatArray {
        val base = when (toneFor(valence)) {
            DreamOrbTone.Positive -> floatArrayOf(1f, 0.68f, 0.29f)
            DreamOrbTone.MixedOrUnclear -> floatArrayOf(0.70f, 0.52f, 1f)
            DreamOrbTone.Difficult -> floatArrayOf(0.35f, 0.63f, 1f)
        }
        // Example: valence 0.5 with intensity 0.5 gives (0.5, 0.34, 0.145).
        return FloatArray(base.size) { base[it] * intensity }
    }
}
