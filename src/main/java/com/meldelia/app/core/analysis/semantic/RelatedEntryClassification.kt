/*
 * Records how one other entry relates to the analysed one: its id, relationship, confidence and up
 * to six distinct reason codes. The public constructor checks these rules and hands a copy of the
 * codes to the private one.
 */
package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.ownedImmutableList

/**
 * Keeps copy() private so copies cannot bypass the checks. The marker parameter makes the private
 * constructor's signature differ from the public one.
 */
@ConsistentCopyVisibility
data class RelatedEntryClassification private constructor(
  val entryId: String,
  val relationship: RelatedEntryRelationship,
  val confidence: AnalysisConfidence,
  val reasonCodes: List<ReasonCode>,
  private val immutableMarker: SemanticImmutableMarker,
) {
  // Validates the input and stores an owned immutable copy of the reason codes.
  constructor(
    entryId: String,
    relationship: RelatedEntryRelationship,
    confidence: AnalysisConfidence,
    reasonCodes: List<ReasonCode>,
  ) : this(
    entryId,
    relationship,
    confidence,
    reasonCodes.ownedImmutableList(),
    SemanticImmutableMarker,
  ) {
    // A blank id such as "  " throws IllegalArgumentException.
    require(entryId.isNotBlank())
    // An empty list passes, but seven codes or any repeated code fail.
    require(reasonCodes.size <= 6)
    require(reasonCodes.distinct().size == reasonCodes.size)
  }
}
