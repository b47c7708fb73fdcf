/*
 * Rates how sure an analysis is in three levels, each with its storage key.
 */
package com.meldelia.app.core.analysis.semantic

enum class AnalysisConfidence(override val storageKey: String) : SemanticStorageKey {
  LOW("low"),
  MODERATE("moderate"),
  HIGH("high"),
}
