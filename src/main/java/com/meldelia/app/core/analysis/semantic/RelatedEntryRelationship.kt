/*
 * Classifies how two entries relate, from same theme to unrelated, plus UNKNOWN.
 */
package com.meldelia.app.core.analysis.semantic

enum class RelatedEntryRelationship(override val storageKey: String) : SemanticStorageKey {
  SAME_THEME("same_theme"),
  STRONGLY_RELATED("strongly_related"),
  WEAKLY_RELATED("weakly_related"),
  SHARED_CONTEXT("shared_context"),
  SHARED_SOURCE("shared_source"),
  UNRELATED("unrelated"),
  UNKNOWN("unknown"),
}
