/*
 * Holds one candidate's explanation, alternative explanation and limitations, and rejects
 * out-of-range values when it is built. Outside code builds it through the public constructor.
 * That constructor passes limitations through ownedImmutableList and supplies the marker, and init
 * then checks every field.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList

/** One bounded explanation for a classified candidate. */
@ConsistentCopyVisibility
data class DeepScanExplanation private constructor(
    val candidateId: String,
    val title: String,
    val explanation: String,
    val alternativeExplanation: String,
    val limitations: List<String>,
    private val immutableMarker: DeepScanImmutableMarker,
) {
    constructor(
        candidateId: String,
        title: String,
        explanation: String,
        alternativeExplanation: String,
        limitations: List<String>,
    ) : this(
        candidateId = candidateId,
        title = title,
        explanation = explanation,
        alternativeExplanation = alternativeExplanation,
        limitations = limitations.ownedImmutableList(),
        immutableMarker = DeepScanImmutableMarker,
    )

    /**
     * Each number is the bound passed to requireBoundedText for that field.
     */
    init {
        candidateId.requireBoundedText("Explanation candidate ID", 128)
        title.requireBoundedText("Explanation title", 160)
        explanation.requireBoundedText("Explanation", 4_000)
        alternativeExplanation.requireBoundedText("Alternative explanation", 4_000)
        // At most twelve limitations; a thirteenth fails with IllegalArgumentException.
        require(limitations.size <= 12)
        limitations.forEach { it.requireBoundedText("Explanation limitation", 1_000) }
    }
}
