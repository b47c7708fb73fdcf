/*
 * Levels of change in a theme's occurrence rate after activation.
 */
package com.meldelia.app.core.analysis.patterns

enum class AttentionEffectClassification {
    Decreased,
    NoDetectableChange,
    ModestIncrease,
    SubstantialIncrease,
}
