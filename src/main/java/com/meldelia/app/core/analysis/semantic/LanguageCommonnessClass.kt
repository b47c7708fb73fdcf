/*
 * Grades how common language is, from very common to rare, plus UNKNOWN.
 */
package com.meldelia.app.core.analysis.semantic

enum class LanguageCommonnessClass(override val storageKey: String) : SemanticStorageKey {
  VERY_COMMON("very_common"),
  COMMON("common"),
  MODERATE("moderate"),
  UNCOMMON("uncommon"),
  RARE("rare"),
  UNKNOWN("unknown"),
}
