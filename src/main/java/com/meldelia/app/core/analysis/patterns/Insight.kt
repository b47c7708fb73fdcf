/*
 * Exposes one pattern's insight, created through the public secondary constructor, which passes
 * the supporting IDs through ownedImmutableList and checks every field. The private primary
 * constructor takes a marker, which gives it a different signature.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

/** Public projection of one pattern and its supporting entries. */
@ConsistentCopyVisibility
data class Insight private constructor(
    val id: String,
    val patternId: String,
    val title: String,
    val subject: String?,
    val summary: String,
    val stage: EvidenceStage,
    val section: PatternSection,
    val supportingEntryIds: List<String>,
    private val immutableMarker: PatternsImmutableMarker,
) {

    constructor(
        id: String,
        patternId: String,
        title: String,
        subject: String? = null,
        summary: String,
        stage: EvidenceStage,
        section: PatternSection,
        supportingEntryIds: List<String>,
    ) : this(
        id,
        patternId,
        title,
        subject,
        summary,
        stage,
        section,
        ownedImmutableList(supportingEntryIds),
        PatternsImmutableMarker,
    ) {
        // These checks run after delegation on the raw arguments, and a failure throws
        // IllegalArgumentException.
        require(id.isNotBlank()) { "Insight ID must not be blank" }
        require(patternId.isNotBlank()) { "Insight pattern ID must not be blank" }
        require(title.isNotBlank()) { "Insight title must not be blank" }
        // A null subject is allowed, but a present one must not be blank.
        require(subject == null || subject.isNotBlank()) { "Insight subject must not be blank" }
        require(summary.isNotBlank()) { "Insight summary must not be blank" }
        requireNonBlankUnique("Supporting entry ID", supportingEntryIds)
        // An insight needs at least one supporting entry, so an empty list fails here.
        require(supportingEntryIds.isNotEmpty()) { "Insight support must not be empty" }
    }

    /**
     * Replaces the generated copy, which the annotation keeps private, so each edited copy is
     * checked again.
     */
    fun copy(
        id: String = this.id,
        patternId: String = this.patternId,
        title: String = this.title,
        subject: String? = this.subject,
        summary: String = this.summary,
        stage: EvidenceStage = this.stage,
        section: PatternSection = this.section,
        supportingEntryIds: List<String> = this.supportingEntryIds,
    ): Insight = Insight(id, patternId, title, subject, summary, stage, section, supportingEntryIds)
}
