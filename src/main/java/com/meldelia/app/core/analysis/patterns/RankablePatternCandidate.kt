/*
 * Wraps a pattern candidate in a value that can be ranked and checks it every time it is built.
 * Both the public constructor and the companion's from lead to the private primary constructor, so
 * the init checks run for every instance. The evidence list passes through ownedImmutableList
 * before it is stored. Sequence candidates are checked against their transition counts, and every
 * other kind must match its observed count exactly.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

/**
 * Because the primary constructor is private, this annotation makes the generated copy private
 * too, so outside code cannot skip the secondary constructor's handling of the list.
 */
@ConsistentCopyVisibility
data class RankablePatternCandidate private constructor(
    val canonicalKey: String,
    val underlyingSubjectKey: String,
    val displayLabel: String,
    val kind: PatternKind,
    val section: PatternSection,
    val metrics: PatternMetrics,
    val supportingEntryIds: List<String>,
    val stageCeiling: EvidenceStage,
    val chanceTestable: Boolean,
    val contextLabel: String?,
    val contextLift: Double?,
    private val immutableMarker: PatternRankingImmutableMarker,
) {
    /**
     * This public entry point routes the evidence list through ownedImmutableList and supplies the
     * marker object, which callers cannot pass themselves.
     */
    constructor(
        canonicalKey: String,
        underlyingSubjectKey: String,
        displayLabel: String,
        kind: PatternKind,
        section: PatternSection,
        metrics: PatternMetrics,
        supportingEntryIds: List<String>,
        stageCeiling: EvidenceStage,
        chanceTestable: Boolean,
        contextLabel: String? = null,
        contextLift: Double? = null,
    ) : this(
        canonicalKey = canonicalKey,
        underlyingSubjectKey = underlyingSubjectKey,
        displayLabel = displayLabel,
        kind = kind,
        section = section,
        metrics = metrics,
        supportingEntryIds = ownedImmutableList(supportingEntryIds),
        stageCeiling = stageCeiling,
        chanceTestable = chanceTestable,
        contextLabel = contextLabel,
        contextLift = contextLift,
        immutableMarker = PatternRankingImmutableMarker,
    )

    init {
        requireNormalizedIdentity("Candidate canonical key", canonicalKey)
        requireNormalizedIdentity("Candidate subject key", underlyingSubjectKey)
        require(displayLabel.isNotBlank()) { "Candidate display label must not be blank" }
        contextLabel?.let {
            require(it.isNotBlank()) { "Candidate context label must not be blank" }
        }
        // A null lift skips the check, and zero passes, while NaN, infinities and negatives throw.
        contextLift?.let { value ->
            require(value.isFinite() && value >= 0.0) {
                "Candidate context lift must be finite and nonnegative"
            }
        }
        require(supportingEntryIds.isNotEmpty()) { "Candidate evidence must not be empty" }
        require(supportingEntryIds.all(String::isNotBlank)) { "Candidate evidence IDs must not be blank" }
        // Duplicates are found by comparing the size after distinct, so ["a","a"] fails even
        // though both IDs are nonblank.
        require(supportingEntryIds.distinct().size == supportingEntryIds.size) {
            "Candidate evidence IDs must be unique"
        }
        require(metrics.observedCount > 0) { "Candidate observed count must be positive" }
        if (kind == PatternKind.Sequence) {
            // A sequence must declare its supporting entry count, and that count must equal the
            // size of the list.
            val declaredSupport = requireNotNull(metrics.supportingEntryCount) {
                "Sequence candidate metrics must include supporting entry count"
            }
            require(declaredSupport == supportingEntryIds.size) {
                "Sequence supporting entry count must match its exact evidence"
            }
            // Each observed transition contributes one or two distinct entries.
            val transitionSupportRange =
                metrics.observedCount.toLong() + 1L..metrics.observedCount.toLong() * 2L
            // With observedCount 3 the range is 4..6, so four to six IDs pass, and with
            // observedCount 1 exactly two are needed; the Long math keeps the doubling from
            // overflowing Int.
            require(supportingEntryIds.size.toLong() in transitionSupportRange) {
                "Sequence support must contain one to two entry IDs per observed transition"
            }
        } else {
            // Other kinds carry no declared count, their observed count must equal the evidence
            // size, and that size may not exceed sampleSize.
            require(metrics.supportingEntryCount == null) {
                "Only sequence candidate metrics may include supporting entry count"
            }
            require(metrics.observedCount == supportingEntryIds.size) {
                "Candidate observed count must match its exact supporting evidence"
            }
            require(supportingEntryIds.size <= metrics.sampleSize) {
                "Candidate evidence count must not exceed its sample size"
            }
        }
    }

    /**
     * This value is recomputed on every read from metrics.robustness and is not stored.
     */
    val adjustmentConclusion: AdjustmentConclusion?
        get() = adjustmentConclusionFor(metrics.robustness)

    companion object {
        // The subject key defaults to the candidate's canonical key, and the context lift defaults
        // to adjustedLift, falling back to lift; invalid input still throws in init.
        fun from(
            candidate: PatternCandidate,
            underlyingSubjectKey: String = candidate.canonicalKey,
            chanceTestable: Boolean,
            contextLabel: String? = null,
            contextLift: Double? = candidate.metrics.adjustedLift ?: candidate.metrics.lift,
        ): RankablePatternCandidate = RankablePatternCandidate(
            canonicalKey = candidate.canonicalKey,
            underlyingSubjectKey = underlyingSubjectKey,
            displayLabel = candidate.displayLabel,
            kind = candidate.kind,
            section = candidate.section,
            metrics = candidate.metrics,
            supportingEntryIds = candidate.supportingEntryIds,
            stageCeiling = candidate.stageCeiling,
            chanceTestable = chanceTestable,
            contextLabel = contextLabel,
            contextLift = contextLift,
        )
    }
}
