/*
 * Builds dream analysis snapshots and records a user's decision for one feature of one dream.
 * observeSnapshot merges the live dream entries with the stored override rows. It validates each
 * row into a domain override and reruns the engine whenever either source changes. setDecision
 * checks its inputs, then in one Room transaction re-reads the dream and compares its narrative
 * fingerprint with the caller's before deleting or upserting the row keyed by entry and feature.
 */
package com.meldelia.app.data.dreams

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.dreams.DreamAnalysisEngine
import com.meldelia.app.core.analysis.dreams.DreamAnalysisRepository
import com.meldelia.app.core.analysis.dreams.DreamContentChangedException
import com.meldelia.app.core.analysis.dreams.DreamDecision
import com.meldelia.app.core.analysis.dreams.DreamEntryRepository
import com.meldelia.app.core.analysis.dreams.DreamFeature
import com.meldelia.app.core.analysis.dreams.DreamOverride
import com.meldelia.app.core.analysis.dreams.DreamSnapshot
import com.meldelia.app.core.analysis.dreams.dreamContentFingerprint
import com.meldelia.app.data.local.DreamOverrideDao
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.local.entity.DreamOverrideEntity
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException
import com.meldelia.app.data.repository.WriteOperation
import com.meldelia.app.data.repository.classifyReadFailure
import com.meldelia.app.data.repository.classifyWriteFailure
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlin.text.Regex

/**
 * Room-backed Dream Analysis: snapshots run the engine over the dream entries
 * ([DreamEntryRepository]) and the stored overrides. Decisions hard-delete or
 * upsert a single content-bound row; [DreamContentChangedException] guards the
 * bind at write time.
 */
class RoomDreamAnalysisRepository(
    private val database: MeldeliaDatabase,
    private val entries: DreamEntryRepository,
    private val engine: DreamAnalysisEngine,
) : DreamAnalysisRepository {

    /** Convenience overload that wraps the given [EntryRepository] for dream reads. */
    constructor(
        database: MeldeliaDatabase,
        entries: EntryRepository,
        engine: DreamAnalysisEngine,
    ) : this(database, RoomDreamEntryRepository(entries), engine)

    private val dao: DreamOverrideDao = database.dreamOverrideDao()

    override fun observeSnapshot(): Flow<DreamSnapshot> =
        combine(entries.observeAll(), dao.observeAll()) { entrySnapshot, corrections ->
            entrySnapshot to corrections
        }
            .mapLatest { (entrySnapshot, corrections) ->
                engine.analyzeDreams(entrySnapshot, corrections.map { it.toDomain() })
            }
            .catch { throw classifyReadFailure(it) }

    override suspend fun setDecision(
        entryId: String,
        contentFingerprint: String,
        feature: DreamFeature,
        decision: DreamDecision?,
    ) {
        // This check sits outside the try, so a malformed argument escapes as
        // IllegalArgumentException rather than a classified write failure.
        require(entryId.isCanonicalId() && FINGERPRINT.matches(contentFingerprint))
        try {
            // Reading the dream and writing the override in one transaction keeps the fingerprint
            // check valid for the write.
            database.withTransaction {
                val dream = entries.get(entryId) ?: throw StorageException.NotFound()
                // A dream without a narrative can match no fingerprint, so it is reported as
                // changed content.
                val narrative = dream.narrative ?: throw DreamContentChangedException()
                if (dreamContentFingerprint(narrative) != contentFingerprint) {
                    throw DreamContentChangedException()
                }
                // A null decision removes the stored override for this entry and feature instead
                // of storing one.
                if (decision == null) {
                    dao.delete(entryId, feature.storageKey)
                } else {
                    dao.upsert(
                        DreamOverrideEntity(
                            entryId = entryId,
                            featureKey = feature.storageKey,
                            contentFingerprint = contentFingerprint,
                            decisionKey = decision.storageKey,
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            // NotFound and DreamContentChangedException thrown inside the transaction also pass
            // through this classification.
            throw classifyWriteFailure(e, WriteOperation.Update)
        }
    }

    /**
     * A row that fails validation, or whose feature or decision key matches no enum entry, raises
     * CorruptData, which ends the snapshot flow.
     */
    private fun DreamOverrideEntity.toDomain(): DreamOverride {
        if (!entryId.isCanonicalId() || !FINGERPRINT.matches(contentFingerprint)) {
            throw StorageException.CorruptData()
        }
        return DreamOverride(
            entryId = entryId,
            contentFingerprint = contentFingerprint,
            feature = DreamFeature.entries.find { it.storageKey == featureKey }
                ?: throw StorageException.CorruptData(),
            decision = DreamDecision.entries.find { it.storageKey == decisionKey }
                ?: throw StorageException.CorruptData(),
        )
    }

    /**
     * Accepts only the exact lowercase hyphenated form. For example, "1-2-3-4-5" parses but prints
     * as "00000001-0002-0003-0004-000000000005", so it is rejected, as is any uppercase id.
     */
    private fun String.isCanonicalId(): Boolean =
        runCatching { UUID.fromString(this).toString() == this }.getOrDefault(false)

    private companion object {
        // Exactly sixty-four lowercase hex characters, so uppercase digests are rejected.
        val FINGERPRINT = Regex("[0-9a-f]{64}")
    }
}
