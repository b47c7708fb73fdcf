package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.ownedImmutableList

/**
 * Complete typed semantic analysis content.
 *
 * Invariants: count and distinctness constraints hold, blank rationale is rejected, and callers cannot
 * retain a mutable list through a result.
 */
@ConsistentCopyVisibility
data class SemanticAnalysisContent private constructor(
    val semanticSimilarity: SemanticSimilarity,
    val matchSpecificity: Specificity,
    val triggerSpecificity: Specificity,
    val languageCommonnessClass: LanguageCommonnessClass,
    val baseRateClass: LanguageCommonnessClass,
    val themeBreadth: ThemeBreadth,
    val interpretationFlexibility: OrdinalLevel,
    val contextPredictability: OrdinalLevel,
    val exposureSources: List<ExposureSource>,
    val primingPotential: OrdinalLevel,
    val retrospectiveMatch: RetrospectiveMatch,
    val retrospectiveMatchConfidence: AnalysisConfidence,
    val retrospectiveMatchReason: String,
    val canonicalThemes: List<String>,
    val relatedConcepts: List<String>,
    val candidateExplanations: List<CandidateExplanation>,
    val reasonCodes: List<ReasonCode>,
    val evidenceSummary: String,
    val analysisConfidence: AnalysisConfidence,
    val conciseExplanation: String,
    val relatedEntries: List<RelatedEntryClassification>,
    private val immutableMarker: SemanticImmutableMarker,
) {
    constructor(
        semanticSimilarity: SemanticSimilarity,
        matchSpecificity: Specificity,
        triggerSpecificity: Specificity,
        languageCommonnessClass: LanguageCommonnessClass,
        baseRateClass: LanguageCommonnessClass,
        themeBreadth: ThemeBreadth,
        interpretationFlexibility: OrdinalLevel,
        contextPredictability: OrdinalLevel,
        exposureSources: List<ExposureSource>,
        primingPotential: OrdinalLevel,
        retrospectiveMatch: RetrospectiveMatch,
        retrospectiveMatchConfidence: AnalysisConfidence,
        retrospectiveMatchReason: String,
        canonicalThemes: List<String>,
        relatedConcepts: List<String>,
        candidateExplanations: List<CandidateExplanation>,
        reasonCodes: List<ReasonCode>,
        evidenceSummary: String,
        analysisConfidence: AnalysisConfidence,
        conciseExplanation: String,
        relatedEntries: List<RelatedEntryClassification>,
    ) : this(
        semanticSimilarity = semanticSimilarity,
        matchSpecificity = matchSpecificity,
        triggerSpecificity = triggerSpecificity,
        languageCommonnessClass = languageCommonnessClass,
        baseRateClass = baseRateClass,
        themeBreadth = themeBreadth,
        interpretationFlexibility = interpretationFlexibility,
        contextPredictability = contextPredictability,
        exposureSources = exposureSources.ownedImmutableList(),
        primingPotential = primingPotential,
        retrospectiveMatch = retrospectiveMatch,
        retrospectiveMatchConfidence = retrospectiveMatchConfidence,
        retrospectiveMatchReason = retrospectiveMatchReason,
        canonicalThemes = canonicalThemes.ownedImmutableList(),
        relatedConcepts = relatedConcepts.ownedImmutableList(),
        candidateExplanations = candidateExplanations.ownedImmutableList(),
        reasonCodes = reasonCodes.ownedImmutableList(),
        evidenceSummary = evidenceSummary,
        analysisConfidence = analysisConfidence,
        conciseExplanation = conciseExplanation,
        relatedEntries = relatedEntries.ownedImmutableList(),
        immutableMarker = SemanticImmutableMarker,
    ) {
        // The checks below read the constructor arguments, not the stored lists. Any failure
        // throws IllegalArgumentException.
        require(exposureSources.size <= 8)
        // No duplicate exposure sources, compared by equals.
        require(exposureSources.distinct().size == exposureSources.size)
        // One to five canonical themes; an empty list is rejected.
        require(canonicalThemes.inSize(1..5))
        require(relatedConcepts.size <= 8)
        // At least one candidate explanation is required, at most five.
        require(candidateExplanations.inSize(1..5))
        require(reasonCodes.size <= 10)
        require(relatedEntries.size <= 12)
        // Duplicates are judged after normalizedSemanticText, so two themes whose raw strings
        // differ but normalize alike are rejected.
        require(canonicalThemes.distinctBy { normalizedSemanticText(it) }.size == canonicalThemes.size)
        // Related concepts follow the same normalized-distinctness rule as canonical themes.
        require(relatedConcepts.distinctBy { normalizedSemanticText(it) }.size == relatedConcepts.size)
        require(reasonCodes.distinct().size == reasonCodes.size)
        // Each related entry must have its own entryId; two classifications of one entry are
        // rejected.
        require(relatedEntries.map { it.entryId }.distinct().size == relatedEntries.size)
        // Blank means empty or whitespace only; all three text fields must carry content.
        require(retrospectiveMatchReason.isNotBlank())
        require(evidenceSummary.isNotBlank())
        require(conciseExplanation.isNotBlank())
    }
}
