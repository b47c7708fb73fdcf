/*
 * Needs only a narrative and a nullable waking reflection; reflection context defaults to null,
 * and the dream and association lists default to empty.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamAiRequest(
    val narrative: String,
    val wakingReflection: String?,
    val reflection: DreamReflectionContext? = null,
    val approvedDreams: List<DreamComparisonCandidate> = emptyList(),
    val personalAssociations: List<DreamPersonalAssociation> = emptyList(),
)
