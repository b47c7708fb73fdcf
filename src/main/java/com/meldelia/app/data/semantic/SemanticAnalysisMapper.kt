package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.core.analysis.semantic.ExposureOpportunity
import com.meldelia.app.core.analysis.semantic.LanguageCommonnessClass
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisContent
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisProvenance
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.analysis.semantic.SemanticFailure
import com.meldelia.app.core.analysis.semantic.SemanticMetricResult
import com.meldelia.app.core.analysis.semantic.SemanticStorageKey
import com.meldelia.app.data.local.entity.SemanticAnalysisEntity
import java.time.DateTimeException
import java.time.Instant

internal object SemanticAnalysisMapper {

    /**
     * Held once by the object and used for both encoding and decoding, so stored JSON always
     * round-trips through the same codec.
     */
    private val codec = SemanticAnalysisContentCodec()

    /**
     * The attempt count and time are not part of the record, so the caller supplies them for each
     * write.
     */
    fun toEntity(
        record: SemanticAnalysisRecord,
        attemptCount: Int,
        lastAttemptAt: Instant,
    ): SemanticAnalysisEntity {
        require(attemptCount >= 0)
        return SemanticAnalysisEntity(
            entryId = record.entryId,
            statusKey = record.status.storageKey,
            inputFingerprint = record.inputFingerprint,
            contentJson = record.content?.let(codec::encode),
            analysisVersion = record.provenance?.analysisVersion,
            promptVersion = record.provenance?.promptVersion,
            schemaVersion = record.provenance?.schemaVersion,
            model = record.provenance?.model,
            analyzedAtEpochMs = record.provenance?.analyzedAt?.toEpochMilli(),
            matchStrength = record.metric?.matchStrength,
            expectednessKey = record.metric?.expectedness?.storageKey,
            exposureOpportunityKey = record.metric?.exposureOpportunity?.storageKey,
            commonnessClassKey = record.metric?.commonnessClass?.storageKey,
            metricEngineVersion = record.metric?.metricEngineVersion,
            commonnessEngineVersion = record.metric?.commonnessEngineVersion,
            metricCalculatedAtEpochMs = record.metric?.calculatedAt?.toEpochMilli(),
            failureKey = record.failure?.storageKey,
            attemptCount = attemptCount,
            lastAttemptAtEpochMs = lastAttemptAt.toEpochMilli(),
        )
    }

    /**
     * A row that breaks these checks yields null rather than an exception, so callers can skip it
     * without a try block.
     */
    fun toDomainOrNull(entity: SemanticAnalysisEntity): SemanticAnalysisRecord? = try {
        val status = entity.statusKey.enumForKey<SemanticAnalysisStatus>()
        // Whatever decodeOrNull returns, null included, becomes the content, so content that
        // cannot be decoded does not reject the row by itself.
        val content = entity.contentJson?.let(codec::decodeOrNull)
        // Example: a row with analysisVersion set but model null fails this check, the require
        // throws IllegalArgumentException, and the row maps to null.
        val provenanceValues = listOf(
            entity.analysisVersion,
            entity.promptVersion,
            entity.schemaVersion,
            entity.model,
            entity.analyzedAtEpochMs,
        )
        // Provenance columns are stored all-or-nothing.
        require(provenanceValues.all { it == null } || provenanceValues.all { it != null })
        val metricValues = listOf(
            entity.matchStrength,
            entity.expectednessKey,
            entity.exposureOpportunityKey,
            entity.commonnessClassKey,
            entity.metricEngineVersion,
            entity.commonnessEngineVersion,
            entity.metricCalculatedAtEpochMs,
        )
        // Metric columns are stored all-or-nothing.
        require(metricValues.all { it == null } || metricValues.all { it != null })
        // Writes reject negative counts, and reads enforce the same rule on stored rows.
        require(entity.attemptCount >= 0)
        SemanticAnalysisRecord(
            entryId = entity.entryId,
            status = status,
            inputFingerprint = entity.inputFingerprint,
            content = content,
            provenance = entity.analysisVersion?.let {
                // Only analysisVersion decides whether provenance exists, because the check above
                // has already shown that the other four columns are non-null too.
                SemanticAnalysisProvenance(
                    analysisVersion = it,
                    promptVersion = requireNotNull(entity.promptVersion),
                    schemaVersion = requireNotNull(entity.schemaVersion),
                    model = requireNotNull(entity.model),
                    analyzedAt = Instant.ofEpochMilli(requireNotNull(entity.analyzedAtEpochMs)),
                )
            },
            metric = entity.matchStrength?.let {
                // matchStrength decides whether the metric exists, and it is given the row's
                // entryId rather than a separately stored one.
                SemanticMetricResult(
                    entryId = entity.entryId,
                    matchStrength = it,
                    expectedness = requireNotNull(entity.expectednessKey).enumForKey<Expectedness>(),
                    exposureOpportunity = requireNotNull(entity.exposureOpportunityKey).enumForKey<ExposureOpportunity>(),
                    commonnessClass = requireNotNull(entity.commonnessClassKey).enumForKey<LanguageCommonnessClass>(),
                    metricEngineVersion = requireNotNull(entity.metricEngineVersion),
                    commonnessEngineVersion = requireNotNull(entity.commonnessEngineVersion),
                    calculatedAt = Instant.ofEpochMilli(requireNotNull(entity.metricCalculatedAtEpochMs)),
                )
            },
            failure = entity.failureKey?.enumForKey<SemanticFailure>(),
        )
    } catch (e: IllegalArgumentException) {
        // Failed require checks, failed requireNotNull checks and unknown enum keys all arrive
        // here as IllegalArgumentException.
        null
    } catch (e: IllegalStateException) {
        null
    } catch (e: DateTimeException) {
        // Instant.ofEpochMilli throws this for millisecond values outside the supported Instant
        // range.
        null
    }

    // Unknown or ambiguous keys are rejected.
    private inline fun <reified T> String.enumForKey(): T where T : Enum<T>, T : SemanticStorageKey =
        enumValues<T>().singleOrNull { it.storageKey == this }
            ?: throw IllegalArgumentException("Unknown storage key")
}
