/*
 * Rates relevance in three levels, each with its storage key.
 */
package com.meldelia.app.core.analysis.semantic

enum class Relevance(override val storageKey: String) : SemanticStorageKey {
  LOW("low"),
  MODERATE("moderate"),
  HIGH("high"),
}
