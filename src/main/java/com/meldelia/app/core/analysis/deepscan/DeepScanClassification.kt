/*
 * Holds one classification for a candidate ID, with every field checked when it is built. The
 * public constructor copies the alternative explanation kinds into an owned immutable list and
 * passes the marker, which selects the private constructor. Init runs on every construction path
 * and checks each text field with requireBoundedText against its own limit.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class DeepScanClassification private constructor(
    val candidateId: String,
    val relevance: String,
    val confidence: String,
    val relationshipKind: String,
    val alternativeExplanationKinds: List<String>,
    // Keeps the private constructor apart from the public one, which takes an owned copy of the list.
    private val immutableMarker: DeepScanImmutableMarker,
) {
    /**
     * This is the public entry point. It wraps the list with ownedImmutableList before the private
     * constructor stores it.
     */
    constructor(
        candidateId: String,
        relevance: String,
        confidence: String,
        relationshipKind: String,
        alternativeExplanationKinds: List<String>,
    ) : this(
        candidateId,
        relevance,
        confidence,
        relationshipKind,
        ownedImmutableList(alternativeExplanationKinds),
        DeepScanImmutableMarker,
    )

    init {
        candidateId.requireBoundedText("Classification candidate ID", maximumCodePoints = 128)
        relevance.requireBoundedText("Classification relevance", maximumCodePoints = 64)
        confidence.requireBoundedText("Classification confidence", maximumCodePoints = 64)
        relationshipKind.requireBoundedText("Classification relationship kind", maximumCodePoints = 64)
        // At most 12 kinds are allowed, so a list of 13 fails here before the uniqueness check
        // runs.
        require(alternativeExplanationKinds.size <= 12) {
            "Classification has too many alternative explanation kinds"
        }
        // Duplicates fail: for ["a", "a"], distinct gives size 1 against a list size of 2.
        require(alternativeExplanationKinds.distinct().size == alternativeExplanationKinds.size) {
            "Alternative explanation kinds must be unique"
        }
        alternativeExplanationKinds.forEach { explanationKind ->
            explanationKind.requireBoundedText("Alternative explanation kind", maximumCodePoints = 64)
        }
    }
}
