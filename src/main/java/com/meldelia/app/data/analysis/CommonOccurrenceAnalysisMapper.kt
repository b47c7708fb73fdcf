package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceClassification
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceConfig
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceFactor
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceResult
import com.meldelia.app.core.analysis.commonoccurrence.ComponentScore
import com.meldelia.app.core.analysis.commonoccurrence.InformationValue
import com.meldelia.app.data.local.entity.CommonOccurrenceAnalysisEntity
import java.time.Instant

object CommonOccurrenceAnalysisMapper {
    fun toEntity(result: CommonOccurrenceResult, sourceHistoryVersion: String): CommonOccurrenceAnalysisEntity {
        require(sourceHistoryVersion.isNotBlank()) { "Source history version must not be blank" }
        return CommonOccurrenceAnalysisEntity(
            entryId = result.entryId,
            commonOccurrenceScore = result.score,
            wordCommonnessScore = result.wordCommonness.value,
            wordCommonnessConfidence = result.wordCommonness.confidence,
            opportunityScore = result.opportunity.value,
            opportunityConfidence = result.opportunity.confidence,
            semanticDependenceScore = result.semanticDependence.value,
            semanticDependenceConfidence = result.semanticDependence.confidence,
            sourceExposureScore = result.sourceExposure.value,
            sourceExposureConfidence = result.sourceExposure.confidence,
            analysisConfidence = result.analysisConfidence,
            classificationKey = result.classification.storageKey,
            informationValueKey = result.informationValue.storageKey,
            explanation = result.explanation,
            factorKeys = result.factors.joinToString(separator = "|") { it.storageKey },
            analyzerVersion = result.analyzerVersion,
            datasetVersion = result.datasetVersion,
            modelVersion = result.modelVersion,
            usedSemanticModel = result.usedSemanticModel,
            fingerprint = result.fingerprint,
            sourceHistoryVersion = sourceHistoryVersion,
            analyzedAtEpochMs = result.analyzedAt.toEpochMilli()
        )
    }

    /**
     * The config defaults to the production policy, so a caller passing another config can accept
     * or reject different stored rows.
     */
    fun toDomainOrNull(
        entity: CommonOccurrenceAnalysisEntity,
        config: CommonOccurrenceConfig = CommonOccurrenceConfig.Production
    ): CommonOccurrenceResult? = try {
        require(entity.sourceHistoryVersion.isNotBlank()) {
            "Source history version must not be blank"
        }
        // The empty check is needed because splitting an empty string yields one empty element,
        // which would then be looked up as a factor key.
        val factors = if (entity.factorKeys.isEmpty()) {
            emptyList()
        } else {
            entity.factorKeys.split('|').map(CommonOccurrenceFactor::fromStorageKey)
        }
        // Duplicates or keys stored with a higher-ordinal factor first mean the string did not
        // come from a sorted, unique list.
        require(factors.distinct().size == factors.size) { "Stored factors must be unique" }
        require(factors == factors.sortedBy { it.ordinal }) {
            "Stored factors must use stable ordering"
        }

        val classification = CommonOccurrenceClassification.fromStorageKey(entity.classificationKey)
        val informationValue = InformationValue.fromStorageKey(entity.informationValueKey)
        // A null score maps to INSUFFICIENT_CONTEXT; otherwise the active config reclassifies the
        // stored score, so a policy change that moves a score into another class makes the stored
        // row unreadable.
        val expectedClassification = entity.commonOccurrenceScore
            ?.let(config::classify)
            ?: CommonOccurrenceClassification.INSUFFICIENT_CONTEXT
        require(classification == expectedClassification) {
            "Stored classification does not match the active analysis policy"
        }
        // Information value is derived from the classification under the same config, so both must
        // match for the row to load.
        require(informationValue == config.informationValue(classification)) {
            "Stored information value does not match the active analysis policy"
        }

        // The restored timestamp keeps only millisecond precision, because toEntity stored epoch
        // milliseconds.
        CommonOccurrenceResult(
            entryId = entity.entryId,
            score = entity.commonOccurrenceScore,
            wordCommonness = ComponentScore(
                entity.wordCommonnessScore,
                entity.wordCommonnessConfidence
            ),
            opportunity = ComponentScore(
                entity.opportunityScore,
                entity.opportunityConfidence
            ),
            semanticDependence = ComponentScore(
                entity.semanticDependenceScore,
                entity.semanticDependenceConfidence
            ),
            sourceExposure = ComponentScore(
                entity.sourceExposureScore,
                entity.sourceExposureConfidence
            ),
            analysisConfidence = entity.analysisConfidence,
            classification = classification,
            informationValue = informationValue,
            explanation = entity.explanation,
            factors = factors,
            analyzerVersion = entity.analyzerVersion,
            datasetVersion = entity.datasetVersion,
            modelVersion = entity.modelVersion,
            usedSemanticModel = entity.usedSemanticModel,
            fingerprint = entity.fingerprint,
            analyzedAt = Instant.ofEpochMilli(entity.analyzedAtEpochMs)
        )
    } catch (e: IllegalArgumentException) {
        // A failed require, or any other IllegalArgumentException raised in the block, ends here
        // as null.
        null
    } catch (e: ArithmeticException) {
        // An ArithmeticException from any call in the block is likewise turned into null rather
        // than propagated.
        null
    }
}
