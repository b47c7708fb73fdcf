package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class DeepScanClassificationSet private constructor(
    val classifications: List<DeepScanClassification>,
    // Keeps the private constructor apart from the public one, which takes an owned copy of the list.
    private val immutableMarker: DeepScanImmutableMarker,
) {
    constructor(
        classifications: List<DeepScanClassification>,
    ) : this(ownedImmutableList(classifications), DeepScanImmutableMarker)

    init {
        require(classifications.size <= 12) { "Classification set is too large" }
        // Each candidate ID may appear only once, so a candidate has at most one classification
        // here. An empty set passes.
        require(
            classifications.map(DeepScanClassification::candidateId).distinct().size ==
                classifications.size,
        ) { "Classification candidate IDs must be unique" }
    }
}
