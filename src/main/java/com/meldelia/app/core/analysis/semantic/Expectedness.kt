/*
 * Ranks how expected something is on five steps, from very expected to highly unusual, each with
 * its storage key.
 */
package com.meldelia.app.core.analysis.semantic

enum class Expectedness(override val storageKey: String) : SemanticStorageKey {
  VERY_EXPECTED("very_expected"),
  EXPECTED("expected"),
  MODERATELY_UNUSUAL("moderately_unusual"),
  UNUSUAL("unusual"),
  HIGHLY_UNUSUAL("highly_unusual"),
}
