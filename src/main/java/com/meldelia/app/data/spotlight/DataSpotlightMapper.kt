package com.meldelia.app.data.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticFailure
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProvenance
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRecord
import com.meldelia.app.core.analysis.spotlight.DataSpotlightStatus
import com.meldelia.app.data.local.entity.DataSpotlightEntity
import java.time.Instant

object DataSpotlightMapper {
    fun toDomainOrNull(entity: DataSpotlightEntity): DataSpotlightRecord? = runCatching {
        // single throws if no status has this key or if more than one does, and runCatching turns
        // that into a null result.
        val status = DataSpotlightStatus.entries.single { it.storageKey == entity.statusKey }
        val provenance = if (status == DataSpotlightStatus.COMPLETE) {
            DataSpotlightProvenance(
                promptVersion = requireNotNull(entity.promptVersion),
                schemaVersion = requireNotNull(entity.schemaVersion),
                model = requireNotNull(entity.model),
                generatedAt = Instant.ofEpochMilli(requireNotNull(entity.generatedAtEpochMs))
            )
        } else {
            // A row that is not COMPLETE must have every provenance column null; such a row
            // holding a model name, for instance, is rejected as a whole.
            require(entity.promptVersion == null && entity.schemaVersion == null)
            require(entity.model == null && entity.generatedAtEpochMs == null)
            null
        }
        DataSpotlightRecord(
            sourceEntryId = entity.sourceEntryId, status = status,
            inputFingerprint = entity.inputFingerprint, statement = entity.statement,
            provenance = provenance,
            failure = entity.failureKey?.let { stored ->
                SemanticFailure.entries.single { it.storageKey == stored }
            }
        )
    }.getOrNull()

    fun toEntity(record: DataSpotlightRecord, attemptCount: Int, lastAttemptAt: Instant) =
        DataSpotlightEntity(
            sourceEntryId = record.sourceEntryId, statusKey = record.status.storageKey,
            inputFingerprint = record.inputFingerprint, statement = record.statement,
            model = record.provenance?.model, promptVersion = record.provenance?.promptVersion,
            schemaVersion = record.provenance?.schemaVersion,
            generatedAtEpochMs = record.provenance?.generatedAt?.toEpochMilli(),
            failureKey = record.failure?.storageKey,
            attemptCount = attemptCount, lastAttemptAtEpochMs = lastAttemptAt.toEpochMilli()
        )
}
