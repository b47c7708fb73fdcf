/*
 * Grades theme breadth from VERY_NARROW to VERY_BROAD, plus UNKNOWN, with lowercase snake-case
 * storage keys.
 */
package com.meldelia.app.core.analysis.semantic

enum class ThemeBreadth(override val storageKey: String) : SemanticStorageKey {
    VERY_NARROW("very_narrow"),
    NARROW("narrow"),
    MODERATE("moderate"),
    BROAD("broad"),
    VERY_BROAD("very_broad"),
    UNKNOWN("unknown"),
}
