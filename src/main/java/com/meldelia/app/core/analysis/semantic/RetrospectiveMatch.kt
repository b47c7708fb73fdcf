/*
 * Grades a retrospective match as low, moderate or high, plus UNKNOWN.
 */
package com.meldelia.app.core.analysis.semantic

enum class RetrospectiveMatch(override val storageKey: String) : SemanticStorageKey {
  LOW("low"),
  MODERATE("moderate"),
  HIGH("high"),
  UNKNOWN("unknown"),
}
