/*
 * Holds one explanation for a candidate: its category, relevance, confidence, up to six distinct
 * reason codes and a non-blank evidence summary. The public constructor checks these rules and
 * passes a copy of the codes to the private one.
 */
package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.ownedImmutableList

/**
 * Keeps copy() private like the primary constructor, so no copy can skip the checks. The trailing
 * marker parameter makes the private signature differ from the public one.
 */
@ConsistentCopyVisibility
data class CandidateExplanation private constructor(
  val category: ExplanationCategory,
  val relevance: Relevance,
  val confidence: AnalysisConfidence,
  val reasonCodes: List<ReasonCode>,
  val evidenceSummary: String,
  private val immutableMarker: SemanticImmutableMarker,
) {
  // Validates the input and stores an owned immutable copy of the reason codes.
  constructor(
    category: ExplanationCategory,
    relevance: Relevance,
    confidence: AnalysisConfidence,
    reasonCodes: List<ReasonCode>,
    evidenceSummary: String,
  ) : this(
    category,
    relevance,
    confidence,
    reasonCodes.ownedImmutableList(),
    evidenceSummary,
    SemanticImmutableMarker,
  ) {
    // The checks run on the caller's list. For example, seven codes, or [COMMON_WORD,
    // COMMON_WORD], throw IllegalArgumentException.
    require(reasonCodes.size <= 6)
    require(reasonCodes.distinct().size == reasonCodes.size)
    // A summary of only spaces fails here just like an empty one.
    require(evidenceSummary.isNotBlank())
  }
}
