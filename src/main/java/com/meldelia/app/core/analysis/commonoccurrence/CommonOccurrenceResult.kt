/*
 * Holds one entry's common-occurrence analysis as a value whose invariants are checked when it is
 * built. Callers use the secondary constructor, which sorts and freezes the factors through
 * immutableFactors, hands them with the internal marker to the private primary constructor, and
 * then runs the require checks. Any failed check throws IllegalArgumentException. withFingerprint
 * goes back through that same constructor, so a changed result is sorted and validated again.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import java.time.Instant
import java.util.Collections

/**
 * The generated copy gets the same private visibility as the primary constructor, so outside code
 * cannot use copy to skip the checks in the public constructor.
 */
@ConsistentCopyVisibility
data class CommonOccurrenceResult private constructor(
    val entryId: String,
    val score: Int?,
    val wordCommonness: ComponentScore,
    val opportunity: ComponentScore,
    val semanticDependence: ComponentScore,
    val sourceExposure: ComponentScore,
    val analysisConfidence: Double,
    val classification: CommonOccurrenceClassification,
    val informationValue: InformationValue,
    val explanation: String,
    val factors: List<CommonOccurrenceFactor>,
    val analyzerVersion: Int,
    val datasetVersion: String,
    val modelVersion: String?,
    val usedSemanticModel: Boolean,
    val fingerprint: String,
    val analyzedAt: Instant,
    private val immutableMarker: CommonOccurrenceImmutableMarker,
) {
    // Public entry point: stores the factors sorted by ordinal in an unmodifiable list and validates all inputs.
    constructor(
        entryId: String,
        score: Int?,
        wordCommonness: ComponentScore,
        opportunity: ComponentScore,
        semanticDependence: ComponentScore,
        sourceExposure: ComponentScore,
        analysisConfidence: Double,
        classification: CommonOccurrenceClassification,
        informationValue: InformationValue,
        explanation: String,
        factors: List<CommonOccurrenceFactor>,
        analyzerVersion: Int,
        datasetVersion: String,
        modelVersion: String?,
        usedSemanticModel: Boolean,
        fingerprint: String,
        analyzedAt: Instant,
    ) : this(
        entryId,
        score,
        wordCommonness,
        opportunity,
        semanticDependence,
        sourceExposure,
        analysisConfidence,
        classification,
        informationValue,
        explanation,
        immutableFactors(factors),
        analyzerVersion,
        datasetVersion,
        modelVersion,
        usedSemanticModel,
        fingerprint,
        analyzedAt,
        CommonOccurrenceImmutableMarker,
    ) {
        require(entryId.isNotBlank()) { "Entry ID must not be blank" }
        // A null score is allowed; 0 and 100 pass, while -1 and 101 throw.
        require(score == null || score in 0..100) { "Score must be within 0..100" }
        requireNormalized("Analysis confidence", analysisConfidence)
        require(explanation.isNotBlank()) { "Explanation must not be blank" }
        // Length counts UTF-16 chars, so an explanation of exactly 240 chars passes and 241
        // throws.
        require(explanation.length <= MAX_EXPLANATION_LENGTH) {
            "Explanation must not exceed $MAX_EXPLANATION_LENGTH characters"
        }
        // This checks the caller's list, not the sorted property, using equals; sorting would keep
        // duplicates, so a factor given twice is rejected here.
        require(factors.distinct().size == factors.size) { "Factors must be unique" }
        require(analyzerVersion > 0) { "Analyzer version must be positive" }
        require(datasetVersion.isNotBlank()) { "Dataset version must not be blank" }
        require(modelVersion == null || modelVersion.isNotBlank()) { "Model version must not be blank" }
        // Ties the flag to the version: true with a null version throws, and false with any
        // version throws.
        require(usedSemanticModel == (modelVersion != null)) {
            "Model version must be present exactly when the semantic model was used"
        }
        require(fingerprint.isNotBlank()) { "Fingerprint must not be blank" }
    }

    /**
     * Passes the stored factors, which are already sorted, back through the validating
     * constructor, so a blank fingerprint is rejected here too.
     */
    fun withFingerprint(fingerprint: String): CommonOccurrenceResult =
        CommonOccurrenceResult(
            entryId = entryId,
            score = score,
            wordCommonness = wordCommonness,
            opportunity = opportunity,
            semanticDependence = semanticDependence,
            sourceExposure = sourceExposure,
            analysisConfidence = analysisConfidence,
            classification = classification,
            informationValue = informationValue,
            explanation = explanation,
            factors = factors,
            analyzerVersion = analyzerVersion,
            datasetVersion = datasetVersion,
            modelVersion = modelVersion,
            usedSemanticModel = usedSemanticModel,
            fingerprint = fingerprint,
            analyzedAt = analyzedAt,
        )

    companion object {
        const val MAX_EXPLANATION_LENGTH = 240

        // Copying into a new ArrayList cuts the link to the caller's list, and the unmodifiable
        // wrapper blocks mutation through the property. sortedBy is stable, so factors with equal
        // ordinals keep their input order.
        private fun immutableFactors(
            factors: List<CommonOccurrenceFactor>,
        ): List<CommonOccurrenceFactor> =
            Collections.unmodifiableList(ArrayList(factors.sortedBy(CommonOccurrenceFactor::ordinal)))
    }
}
