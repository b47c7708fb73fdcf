package com.meldelia.app.core.analysis.semantic

/**
 * Scores run 0 to 4. UNKNOWN takes the midpoint 2, the same as MODERATE.
 */
private val ThemeBreadth.expansionScore: Int
    get() = when (this) {
        ThemeBreadth.VERY_NARROW -> 0
        ThemeBreadth.NARROW -> 1
        ThemeBreadth.MODERATE -> 2
        ThemeBreadth.BROAD -> 3
        ThemeBreadth.VERY_BROAD -> 4
        ThemeBreadth.UNKNOWN -> 2
    }

/**
 * This uses the same 0 to 4 scale, with UNKNOWN scored as the neutral 2.
 */
private val OrdinalLevel.expansionScore: Int
    get() = when (this) {
        OrdinalLevel.VERY_LOW -> 0
        OrdinalLevel.LOW -> 1
        OrdinalLevel.MODERATE -> 2
        OrdinalLevel.HIGH -> 3
        OrdinalLevel.VERY_HIGH -> 4
        OrdinalLevel.UNKNOWN -> 2
    }
