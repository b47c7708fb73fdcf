/*
 * Gives a five-step ordinal scale, plus UNKNOWN, with storage keys.
 */
package com.meldelia.app.core.analysis.semantic

enum class OrdinalLevel(override val storageKey: String) : SemanticStorageKey {
  VERY_LOW("very_low"),
  LOW("low"),
  MODERATE("moderate"),
  HIGH("high"),
  VERY_HIGH("very_high"),
  UNKNOWN("unknown"),
}
