/*
 * Holds one dream feature with its evidence and an optional decision. Both the public constructor
 * and copy go through the private constructor, so evidence is re-wrapped each time.
 */
package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.ownedImmutableList

@ConsistentCopyVisibility
data class DreamFinding private constructor(
    val feature: DreamFeature,
    val evidence: List<DreamEvidence>,
    val decision: DreamDecision?,
    private val immutableMarker: DreamImmutableMarker,
) {
    // Evidence is always stored as an owned immutable copy.
    constructor(feature: DreamFeature, evidence: List<DreamEvidence>, decision: DreamDecision? = null) :
        this(feature, ownedImmutableList(evidence), decision, DreamImmutableMarker)

    /**
     * A null decision also counts as accepted; only Exclude rejects the finding.
     */
    val accepted: Boolean get() = decision != DreamDecision.Exclude

    /**
     * Routes through the public constructor so the new evidence is wrapped again.
     */
    fun copy(
        feature: DreamFeature = this.feature,
        evidence: List<DreamEvidence> = this.evidence,
        decision: DreamDecision? = this.decision,
    ): DreamFinding = DreamFinding(feature, evidence, decision)
}
