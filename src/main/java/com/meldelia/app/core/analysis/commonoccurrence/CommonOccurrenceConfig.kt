/*
 * Holds the weights, score thresholds and per-category scores used by common-occurrence analysis,
 * and validates them once in init so an instance that breaks a rule is never created. Fractional
 * values go through requireNormalized, the four component weights must total 1.0, and the four
 * thresholds must rise strictly within 1..100. classify turns a 0..100 score into a band, and
 * informationValue and candidateWeight turn a band into coarser outputs. Nothing changes after
 * construction, and Production is the all-defaults instance.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import kotlin.math.abs

data class CommonOccurrenceConfig(
    val wordCommonnessWeight: Double = 0.30,
    val opportunityWeight: Double = 0.30,
    val semanticDependenceWeight: Double = 0.25,
    val sourceExposureWeight: Double = 0.15,
    /** Scores at or above this value are Limited; lower scores lack context. */
    val limitedThreshold: Int = 20,
    /** Scores at or above this value are Moderate. */
    val moderateThreshold: Int = 40,
    /** Scores at or above this value are High. */
    val highThreshold: Int = 60,
    /** Scores at or above this value are Very High. */
    val veryHighThreshold: Int = 80,
    val minimumOverallConfidence: Double = 0.45,
    val minimumAvailableComponents: Int = 2,
    val minimumSourceHistoryEntries: Int = 5,
    val sourceExposureSaturationShare: Double = 0.35,
    val internetSourceOpportunity: Double = 0.95,
    val broadcastSourceOpportunity: Double = 0.90,
    val musicSourceOpportunity: Double = 0.85,
    val physicalWorldSourceOpportunity: Double = 0.70,
    val conversationSourceOpportunity: Double = 0.60,
    val bookSourceOpportunity: Double = 0.55,
    val thoughtSourceOpportunity: Double = 0.50,
    val dreamSourceOpportunity: Double = 0.20,
    val continuousActivityOpportunity: Double = 0.95,
    val frequentActivityOpportunity: Double = 0.75,
    val repeatedEnvironmentOpportunity: Double = 0.65,
    val inflectionalIdentityScore: Double = 0.98,
    val synonymScore: Double = 0.92,
    val sharedEnvironmentalPhenomenonScore: Double = 0.90,
    val directPhysicalRelationshipScore: Double = 0.88,
    val causeEffectOrActivityObjectScore: Double = 0.85,
    val objectEnvironmentScore: Double = 0.82,
    val locationTopicScore: Double = 0.85,
    val deterministicSemanticConfidenceThreshold: Double = 0.80,
    val semanticModelInfluence: Double = 0.20,
    val semanticModelFallbackBehavior: SemanticModelFallbackBehavior =
        SemanticModelFallbackBehavior.DETERMINISTIC_ONLY,
    val inferenceTimeoutMillis: Long = 8_000,
    val inferenceTimeoutBehavior: InferenceTimeoutBehavior =
        InferenceTimeoutBehavior.USE_DETERMINISTIC_RESULT,
    val maximumInputLength: Int = 4_000,
    val maximumExplanationLength: Int = 240,
    val veryHighCandidateWeight: Double = 0.20,
    val highCandidateWeight: Double = 0.50,
    val moderateCandidateWeight: Double = 0.85,
    val limitedCandidateWeight: Double = 1.0,
    val insufficientContextCandidateWeight: Double = 1.0,
    val aggregateMinimumAnalyzedEntries: Int = 5,
    val aggregateMinimumCoverage: Double = 0.60,
    val analyzerVersion: Int = 2,
    val datasetVersion: String = DATASET_VERSION,
) {
    // Declared in the class body rather than the constructor, so it is left out of the data class
    // equals, hashCode and copy parameters and is always recomputed from the four weights; with
    // the defaults it is 0.30 + 0.30 + 0.25 + 0.15.
    val componentWeightSum: Double =
        wordCommonnessWeight + opportunityWeight + semanticDependenceWeight + sourceExposureWeight

    init {
        // Every fraction-style value shares one generic label, so a failure message does not say
        // which field was rejected; the first rejected value throws and aborts construction.
        listOf(
            wordCommonnessWeight,
            opportunityWeight,
            semanticDependenceWeight,
            sourceExposureWeight,
            minimumOverallConfidence,
            sourceExposureSaturationShare,
            internetSourceOpportunity,
            broadcastSourceOpportunity,
            musicSourceOpportunity,
            physicalWorldSourceOpportunity,
            conversationSourceOpportunity,
            bookSourceOpportunity,
            thoughtSourceOpportunity,
            dreamSourceOpportunity,
            continuousActivityOpportunity,
            frequentActivityOpportunity,
            repeatedEnvironmentOpportunity,
            inflectionalIdentityScore,
            synonymScore,
            sharedEnvironmentalPhenomenonScore,
            directPhysicalRelationshipScore,
            causeEffectOrActivityObjectScore,
            objectEnvironmentScore,
            locationTopicScore,
            deterministicSemanticConfidenceThreshold,
            semanticModelInfluence,
            veryHighCandidateWeight,
            highCandidateWeight,
            moderateCandidateWeight,
            limitedCandidateWeight,
            insufficientContextCandidateWeight,
            aggregateMinimumCoverage,
        ).forEach { requireNormalized("Configuration value", it) }
        // A tolerance is needed because a sum such as 0.30 + 0.30 + 0.25 + 0.15 need not come out
        // exactly 1.0 in floating point.
        require(abs(componentWeightSum - 1.0) <= WEIGHT_TOLERANCE) {
            "Component weights must total 1.0"
        }
        require(limitedThreshold in 1..100) { "Limited threshold must be within 1..100" }
        // Each range starts one above the previous threshold, so the bands cannot overlap or be
        // empty; the defaults 20, 40, 60 and 80 pass, and the lowest valid chain is 1, 2, 3 and 4.
        require(moderateThreshold in (limitedThreshold + 1)..100) { "Moderate threshold must follow limited" }
        require(highThreshold in (moderateThreshold + 1)..100) { "High threshold must follow moderate" }
        require(veryHighThreshold in (highThreshold + 1)..100) { "Very High threshold must follow high" }
        // The upper bound of 4 matches the four component weights that make up a score.
        require(minimumAvailableComponents in 1..4) {
            "Minimum available components must be within 1..4"
        }
        require(minimumSourceHistoryEntries > 0) { "History minimum must be positive" }
        require(sourceExposureSaturationShare > 0.0) { "Source exposure saturation share must be positive" }
        require(inferenceTimeoutMillis > 0) { "Inference timeout must be positive" }
        require(maximumInputLength > 0) { "Maximum input length must be positive" }
        // The default is already 240, so this rule lets the limit be lowered but never raised.
        require(maximumExplanationLength in 1..240) { "Maximum explanation length is invalid" }
        require(aggregateMinimumAnalyzedEntries > 0) { "Aggregate minimum must be positive" }
        require(analyzerVersion > 0) { "Analyzer version must be positive" }
        require(datasetVersion.isNotBlank()) { "Dataset version must not be blank" }
    }

    // Thresholds are tested from the highest down and the first match wins. With the defaults, 60
    // gives HIGH, 59 gives MODERATE, and 19 or 0 gives INSUFFICIENT_CONTEXT. A score outside
    // 0..100 throws IllegalArgumentException.
    fun classify(score: Int): CommonOccurrenceClassification {
        require(score in 0..100) { "Score must be within 0..100" }
        return when {
            score >= veryHighThreshold -> CommonOccurrenceClassification.VERY_HIGH
            score >= highThreshold -> CommonOccurrenceClassification.HIGH
            score >= moderateThreshold -> CommonOccurrenceClassification.MODERATE
            score >= limitedThreshold -> CommonOccurrenceClassification.LIMITED
            else -> CommonOccurrenceClassification.INSUFFICIENT_CONTEXT
        }
    }

    // The when has no else branch, so adding a classification constant fails to compile until it
    // is mapped here. Both low-confidence bands give UNKNOWN rather than a value.
    fun informationValue(
        classification: CommonOccurrenceClassification,
    ): InformationValue = when (classification) {
        CommonOccurrenceClassification.VERY_HIGH,
        CommonOccurrenceClassification.HIGH -> InformationValue.LOW
        CommonOccurrenceClassification.MODERATE -> InformationValue.MEDIUM
        CommonOccurrenceClassification.LIMITED,
        CommonOccurrenceClassification.INSUFFICIENT_CONTEXT -> InformationValue.UNKNOWN
    }

    // A missing classification is weighted like INSUFFICIENT_CONTEXT. With the defaults, a higher
    // band gives a smaller weight: 0.20 for VERY_HIGH, 0.50 for HIGH, 0.85 for MODERATE and 1.0
    // for LIMITED.
    fun candidateWeight(
        classification: CommonOccurrenceClassification?,
    ): Double = when (classification) {
        null,
        CommonOccurrenceClassification.INSUFFICIENT_CONTEXT -> insufficientContextCandidateWeight
        CommonOccurrenceClassification.VERY_HIGH -> veryHighCandidateWeight
        CommonOccurrenceClassification.HIGH -> highCandidateWeight
        CommonOccurrenceClassification.MODERATE -> moderateCandidateWeight
        CommonOccurrenceClassification.LIMITED -> limitedCandidateWeight
    }

    companion object {
        /**
         * This is the default for datasetVersion, and it must stay non-blank to pass the init
         * check.
         */
        const val DATASET_VERSION: String = "english-word-frequencies-815665f9-top100k-v1"
        /**
         * This is 1e-9, the allowed gap between componentWeightSum and 1.0.
         */
        private const val WEIGHT_TOLERANCE: Double = 0.000_000_001

        /**
         * Built from every default, so init runs when the companion is first initialized, and a
         * default that breaks a rule would throw there.
         */
        val Production: CommonOccurrenceConfig = CommonOccurrenceConfig()
    }
}
