/*
 * Grades semantic similarity on five levels plus UNKNOWN, each with a fixed storage key.
 */
package com.meldelia.app.core.analysis.semantic

enum class SemanticSimilarity(override val storageKey: String) : SemanticStorageKey {
    VERY_LOW("very_low"),
    LOW("low"),
    MODERATE("moderate"),
    HIGH("high"),
    VERY_HIGH("very_high"),
    UNKNOWN("unknown"),
}
