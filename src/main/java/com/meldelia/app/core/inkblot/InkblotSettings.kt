/*
 * Holds inkblot animation settings. normalized() clamps each field into its companion range and
 * replaces NaN or infinite values with the matching Default field.
 */
package com.meldelia.app.core.inkblot

/** Inkblot animation settings. */
data class InkblotSettings(
    val speed: Float,
    val distortionStrength: Float,
    val glowIntensity: Float,
) {
    /**
     * Example: a speed of 5f becomes 4f, and a NaN glowIntensity becomes 3f.
     */
    fun normalized(): InkblotSettings = InkblotSettings(
        speed = speed.normalizedIn(SpeedRange, Default.speed),
        distortionStrength = distortionStrength.normalizedIn(DistortionRange, Default.distortionStrength),
        glowIntensity = glowIntensity.normalizedIn(GlowRange, Default.glowIntensity),
    )

    companion object {
        val SpeedRange = 0f..4f
        val DistortionRange = 0f..2f
        val GlowRange = 0f..3f

        val Default = InkblotSettings(
            speed = 2f,
            distortionStrength = 2f,
            glowIntensity = 3f,
        )
    }
}
