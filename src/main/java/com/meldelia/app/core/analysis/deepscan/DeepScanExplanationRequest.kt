/*
 * Pairs a scan request with its classifications and refuses the pair if any classification names a
 * candidate the request never submitted.
 */
package com.meldelia.app.core.analysis.deepscan

/** Immutable classifications and their bound candidate/request context for explanation. */
data class DeepScanExplanationRequest(
    val sourceRequest: DeepScanRequest,
    val classifications: DeepScanClassificationSet,
) {
    init {
        val candidateIds = sourceRequest.candidates.mapTo(HashSet(), DeepScanCandidate::id)
        // Empty classifications pass, since all is true on no elements.
        require(classifications.classifications.all { it.candidateId in candidateIds }) {
            "Explanation classifications must refer to submitted candidates"
        }
    }
}
