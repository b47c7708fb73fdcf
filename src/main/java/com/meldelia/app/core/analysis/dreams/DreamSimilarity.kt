/*
 * Holds one entry's similarity result: the shared features and a score. Public construction and
 * the hand-written copy both go through the secondary constructor, so the feature list always
 * passes through ownedImmutableList.
 */
package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class DreamSimilarity private constructor(
    val entryId: String,
    val sharedFeatures: List<DreamFeature>,
    val score: Double,
    private val immutableMarker: DreamImmutableMarker,
) {
    /**
     * The trailing marker argument gives the private primary constructor a different signature
     * from this public one.
     */
    constructor(
        entryId: String,
        sharedFeatures: List<DreamFeature>,
        score: Double,
    ) : this(
        entryId = entryId,
        sharedFeatures = sharedFeatures.ownedImmutableList(),
        score = score,
        immutableMarker = DreamImmutableMarker,
    )

    // Goes through the public constructor so the list is wrapped again.
    fun copy(
        entryId: String = this.entryId,
        sharedFeatures: List<DreamFeature> = this.sharedFeatures,
        score: Double = this.score,
    ): DreamSimilarity = DreamSimilarity(entryId, sharedFeatures, score)
}
