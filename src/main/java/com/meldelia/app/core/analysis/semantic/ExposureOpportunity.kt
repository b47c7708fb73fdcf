/*
 * Grades exposure opportunity on four steps, from low to very high, with storage keys.
 */
package com.meldelia.app.core.analysis.semantic

enum class ExposureOpportunity(override val storageKey: String) : SemanticStorageKey {
  LOW("low"),
  MODERATE("moderate"),
  HIGH("high"),
  VERY_HIGH("very_high"),
}
