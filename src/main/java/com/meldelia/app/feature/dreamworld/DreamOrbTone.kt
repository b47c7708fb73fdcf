/*
 * The three mood buckets DreamOrbColor sorts valence into for orb colouring.
 */
package com.meldelia.app.feature.dreamworld

enum class DreamOrbTone {
    Positive,
    MixedOrUnclear,
    Difficult,
}
