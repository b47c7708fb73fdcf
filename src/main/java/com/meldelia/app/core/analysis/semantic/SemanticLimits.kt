/*
 * Holds compile-time caps on item counts and text lengths for the semantic analysis package. Being
 * const vals, the values are inlined where they are read, so callers must be recompiled after any
 * change.
 */
package com.meldelia.app.core.analysis.semantic

object SemanticLimits {
    const val MAX_CANDIDATES = 12
    const val MAX_TAGS = 10
    const val MAX_CANONICAL_THEMES = 5
    const val MAX_RELATED_CONCEPTS = 8
    const val MAX_EXPLANATIONS = 5
    const val MAX_REASON_CODES = 10
    const val MAX_REASON_CODES_PER_ITEM = 6
    const val MAX_CONCEPT_LENGTH = 64
    const val MAX_THEME_LENGTH = 64
    const val MAX_EXPLANATION_LENGTH = 480
    const val MAX_EVIDENCE_SUMMARY_LENGTH = 320
    const val MAX_ITEM_EVIDENCE_LENGTH = 240
    const val MAX_RETROSPECTIVE_REASON_LENGTH = 180
    const val MAX_EXPOSURE_SOURCES = 8
}
