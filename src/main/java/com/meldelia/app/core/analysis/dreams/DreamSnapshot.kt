/*
 * Bundles analyzed dreams, detected patterns, a tagged-entry count, ids of entries lacking a
 * narrative, and a rule version. Outside the class, instances are built only through the public
 * constructor, which passes all three lists through ownedImmutableList; copy routes there too.
 */
package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.ownedImmutableList

/**
 * ConsistentCopyVisibility keeps the generated copy private like this constructor, so the explicit
 * copy below is the public one.
 */
@ConsistentCopyVisibility
data class DreamSnapshot private constructor(
    val dreams: List<AnalyzedDream>,
    val patterns: List<DreamPattern>,
    val taggedEntryCount: Int,
    val missingNarrativeEntryIds: List<String>,
    val ruleVersion: Int,
    private val immutableMarker: DreamImmutableMarker,
) {
    /**
     * ruleVersion is 1 when the caller omits it.
     */
    constructor(
        dreams: List<AnalyzedDream>,
        patterns: List<DreamPattern>,
        taggedEntryCount: Int,
        missingNarrativeEntryIds: List<String>,
        ruleVersion: Int = 1,
    ) : this(
        dreams = dreams.ownedImmutableList(),
        patterns = patterns.ownedImmutableList(),
        taggedEntryCount = taggedEntryCount,
        missingNarrativeEntryIds = missingNarrativeEntryIds.ownedImmutableList(),
        ruleVersion = ruleVersion,
        immutableMarker = DreamImmutableMarker,
    )

    // Goes through the public constructor so the lists are wrapped again.
    fun copy(
        dreams: List<AnalyzedDream> = this.dreams,
        patterns: List<DreamPattern> = this.patterns,
        taggedEntryCount: Int = this.taggedEntryCount,
        missingNarrativeEntryIds: List<String> = this.missingNarrativeEntryIds,
        ruleVersion: Int = this.ruleVersion,
    ): DreamSnapshot = DreamSnapshot(dreams, patterns, taggedEntryCount, missingNarrativeEntryIds, ruleVersion)
}
