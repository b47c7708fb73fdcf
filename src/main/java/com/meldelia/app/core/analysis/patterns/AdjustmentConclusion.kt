/*
 * Names three graded outcomes: something remains present, weakens, or weakens substantially.
 */
package com.meldelia.app.core.analysis.patterns

enum class AdjustmentConclusion {
    RemainsPresent,
    Weakens,
    WeakensSubstantially
}
