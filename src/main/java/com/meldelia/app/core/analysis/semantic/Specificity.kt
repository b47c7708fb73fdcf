/*
 * Grades specificity from VERY_BROAD to VERY_SPECIFIC, plus UNKNOWN, each keyed by its lowercase
 * snake-case name.
 */
package com.meldelia.app.core.analysis.semantic

enum class Specificity(override val storageKey: String) : SemanticStorageKey {
    VERY_BROAD("very_broad"),
    BROAD("broad"),
    MODERATE("moderate"),
    SPECIFIC("specific"),
    VERY_SPECIFIC("very_specific"),
    UNKNOWN("unknown"),
}
