/*
 * Holds the validated input for one spotlight analysis: the paired trigger and matching texts,
 * type and source keys, an optional time gap, up to ten tags, and the semantic analysis and metric
 * results. Callers use the public constructor, which copies the tags through ownedImmutableList
 * and forwards to the private primary constructor, whose init block checks every field.
 */
package com.meldelia.app.core.analysis.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisContent
import com.meldelia.app.core.analysis.semantic.SemanticMetricResult
import com.meldelia.app.core.model.ownedImmutableList

/**
 * This annotation makes the generated copy() private like the primary constructor, so outside code
 * cannot build an instance that skips the tag copy.
 */
@ConsistentCopyVisibility
data class DataSpotlightRequest private constructor(
    val triggerText: String,
    val matchingText: String,
    val triggerTypeKey: String,
    val matchingTypeKey: String,
    val timeGapKey: String,
    val customTimeGapMillis: Long?,
    val sourceKey: String,
    val tags: List<String>,
    val context: String?,
    val structuredAnalysis: SemanticAnalysisContent,
    val deterministicMetrics: SemanticMetricResult,
    private val immutableMarker: DataSpotlightImmutableMarker,
) {
    // Public entry point: takes an owned, immutable copy of the tags.
    constructor(
        triggerText: String,
        matchingText: String,
        triggerTypeKey: String,
        matchingTypeKey: String,
        timeGapKey: String,
        customTimeGapMillis: Long?,
        sourceKey: String,
        tags: List<String>,
        context: String?,
        structuredAnalysis: SemanticAnalysisContent,
        deterministicMetrics: SemanticMetricResult,
    ) : this(
        triggerText,
        matchingText,
        triggerTypeKey,
        matchingTypeKey,
        timeGapKey,
        customTimeGapMillis,
        sourceKey,
        ownedImmutableList(tags),
        context,
        structuredAnalysis,
        deterministicMetrics,
        DataSpotlightImmutableMarker,
    )

    /**
     * Both constructors end here, so any failed require throws IllegalArgumentException; for
     * example, a customTimeGapMillis of 0 or eleven tags is rejected.
     */
    init {
        require(triggerText.isNotBlank())
        require(matchingText.isNotBlank())
        require(triggerTypeKey.isNotBlank())
        require(matchingTypeKey.isNotBlank())
        require(timeGapKey.isNotBlank())
        require(sourceKey.isNotBlank())
        require(customTimeGapMillis == null || customTimeGapMillis > 0L)
        require(tags.size <= 10)
    }
}
