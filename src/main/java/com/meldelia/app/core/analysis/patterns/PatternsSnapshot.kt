/*
 * Builds an immutable record of pattern analysis results for a set of analyzed entries. Callers
 * use the secondary constructor, which derives the capability from the policy and entry count,
 * passes every list through ownedImmutableList and checks that entries, patterns and insights
 * agree. The primary constructor is private and copy is redefined, so each instance built these
 * ways passes those checks. nextCapabilityEntryCount asks the stored policy.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Instant

/**
 * An atomic versioned Patterns snapshot derived from a source version.
 */
@ConsistentCopyVisibility
data class PatternsSnapshot private constructor(
    val generatedAt: Instant,
    val entryCount: Int,
    val sourceVersion: String,
    val capability: AnalysisCapability,
    val patterns: List<Pattern>,
    val insights: List<Insight>,
    val analyzedEntryIds: List<String>,
    private val analysisPolicy: PatternsAnalysisPolicy,
    private val immutableMarker: PatternsImmutableMarker,
) {
    /**
     * Callers never pass the capability. It comes from policy.capabilityFor(entryCount), so it
     * always matches the policy and count.
     */
    constructor(
        generatedAt: Instant,
        entryCount: Int,
        sourceVersion: String,
        policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production,
        patterns: List<Pattern>,
        insights: List<Insight>,
        analyzedEntryIds: List<String>,
    ) : this(
        generatedAt,
        entryCount,
        sourceVersion,
        policy.capabilityFor(entryCount),
        patterns.ownedImmutableList(),
        insights.ownedImmutableList(),
        analyzedEntryIds.ownedImmutableList(),
        policy,
        PatternsImmutableMarker,
    ) {
        require(entryCount >= 0) { "Entry count must not be negative" }
        require(sourceVersion.isNotBlank()) { "Source version must not be blank" }
        requireNonBlankUnique("Analyzed entry ID", analyzedEntryIds)
        // Together with the uniqueness check, this ties the count to distinct IDs. For example,
        // IDs ["a","b"] require an entryCount of exactly 2.
        require(entryCount == analyzedEntryIds.size) {
            "Entry count must match analyzed entry IDs"
        }
        requireUnique("Pattern ID", patterns.map(Pattern::id))
        requireUnique("Pattern key", patterns.map(Pattern::key))
        requireUnique("Insight ID", insights.map(Insight::id))
        // A hash set makes each evidence membership test a lookup instead of a scan over the list.
        val analyzed = analyzedEntryIds.toHashSet()
        for (pattern in patterns) {
            require(pattern.supportingEntryIds.all(analyzed::contains)) {
                "Every pattern evidence ID must belong to the analyzed entries"
            }
            require(pattern.metrics.sampleSize <= entryCount) {
                "Pattern sample size must not exceed snapshot entry count"
            }
        }
        // Pattern IDs were already checked for uniqueness, so associateBy drops no pattern here.
        val patternsById = patterns.associateBy(Pattern::id)
        for (insight in insights) {
            val pattern = patternsById[insight.patternId]
            require(pattern != null) { "Every insight must reference a pattern in the snapshot" }
            require(insight.supportingEntryIds.all(analyzed::contains)) {
                "Every insight evidence ID must belong to the analyzed entries"
            }
            // An insight's evidence must be a subset of its pattern's evidence. If the pattern has
            // {a,b}, insight evidence {b} passes and {c} fails.
            val patternEvidence = pattern.supportingEntryIds.toHashSet()
            require(insight.supportingEntryIds.all(patternEvidence::contains)) {
                "Every insight evidence ID must belong to its referenced pattern"
            }
            require(insight.stage == pattern.stage) { "Insight stage must match its referenced pattern" }
            require(insight.section == pattern.section) { "Insight section must match its referenced pattern" }
            // A subject is required exactly when the pattern kind is AttentionEffect. Every other
            // kind must leave it null.
            if (pattern.kind == PatternKind.AttentionEffect) {
                require(!insight.subject.isNullOrBlank()) { "Attention Effect insights must name their theme" }
            } else {
                require(insight.subject == null) { "Only Attention Effect insights may name a theme subject" }
            }
        }
    }

    /**
     * Entry count for the next capability, as reported by the analysis policy.
     */
    val nextCapabilityEntryCount: Int?
        get() = analysisPolicy.nextCapabilityEntryCount(entryCount)

    /**
     * Replaces the generated copy so that changed copies run the same validation and recompute the
     * capability. The policy defaults to the stored one.
     */
    fun copy(
        generatedAt: Instant = this.generatedAt,
        entryCount: Int = this.entryCount,
        sourceVersion: String = this.sourceVersion,
        policy: PatternsAnalysisPolicy = analysisPolicy,
        patterns: List<Pattern> = this.patterns,
        insights: List<Insight> = this.insights,
        analyzedEntryIds: List<String> = this.analyzedEntryIds,
    ): PatternsSnapshot = PatternsSnapshot(
        generatedAt,
        entryCount,
        sourceVersion,
        policy,
        patterns,
        insights,
        analyzedEntryIds,
    )
}
