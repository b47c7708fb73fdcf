/*
 * Pairs a trigger and a matching category key, derives a checkpoint key from both, and validates
 * each key.
 */
package com.meldelia.app.core.analysis.patterns

data class NormalizedRelationshipIdentity(
    val triggerCategoryKey: String,
    val matchingCategoryKey: String,
) {
    /**
     * Declared above init, so it is computed before the key checks run.
     */
    val canonicalCheckpointKey: String = canonicalRelationshipCheckpointKey(
        triggerCategoryKey,
        matchingCategoryKey,
    )

    init {
        requireNormalizedRelationshipKey("Trigger category", triggerCategoryKey)
        requireNormalizedRelationshipKey("Matching category", matchingCategoryKey)
    }
}
