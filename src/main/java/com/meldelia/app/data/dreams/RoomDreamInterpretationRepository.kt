/*
 * Persists dream interpretation data in Room: AI analysis revisions and user notes per journal
 * entry, plus personal associations that belong to no entry. Reads are Room flows whose rows pass
 * back through decodeRevision and decodeNotes, so every stored value is re-validated on the way
 * out, and read errors are rethrown through classifyReadFailure. Writes first validate their
 * input, then run inside write, which rethrows any exception through classifyWriteFailure. Each
 * save except deleteAssociation also runs in one database transaction. Stored notes and
 * association timestamps never move backwards, even if the clock does.
 */
package com.meldelia.app.data.dreams

import androidx.room.withTransaction
import com.meldelia.app.core.analysis.dreams.DreamAiResult
import com.meldelia.app.core.analysis.dreams.DreamAiRevision
import com.meldelia.app.core.analysis.dreams.DreamContentChangedException
import com.meldelia.app.core.analysis.dreams.DreamInterpretationJournal
import com.meldelia.app.core.analysis.dreams.DreamInterpretationRepository
import com.meldelia.app.core.analysis.dreams.DreamPersonalAssociation
import com.meldelia.app.core.analysis.dreams.DreamReflectionContext
import com.meldelia.app.core.analysis.dreams.DreamUserNotes
import com.meldelia.app.core.model.isDreamJournalEntry
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.local.entity.DreamAiAnalysisEntity
import com.meldelia.app.data.local.entity.DreamAiUserNotesEntity
import com.meldelia.app.data.local.entity.DreamPersonalAssociationEntity
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException
import com.meldelia.app.data.repository.WriteOperation
import com.meldelia.app.data.repository.classifyReadFailure
import com.meldelia.app.data.repository.classifyWriteFailure
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class RoomDreamInterpretationRepository(
    private val database: MeldeliaDatabase,
    private val entries: EntryRepository,
    private val clock: Clock,
    private val analysisDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : DreamInterpretationRepository {
    private val dao = database.dreamInterpretationDao()
    private val codec = DreamAiJournalCodec()
    private val parser = DreamAiResponseParser()

    /**
     * combine re-emits whenever either table changes, so a notes-only update still reparses every
     * revision. catch sits after flowOn so it also sees decoding errors raised on
     * analysisDispatcher.
     */
    override fun observeJournal(entryId: String): Flow<DreamInterpretationJournal> =
        combine(dao.observeAnalyses(entryId), dao.observeNotes(entryId)) { analyses, notes ->
            DreamInterpretationJournal(
                revisions = analyses.map { decodeRevision(it) },
                notes = decodeNotes(notes),
            )
        }.flowOn(analysisDispatcher).catch { throw classifyReadFailure(it) }

    override fun observeAssociations(): Flow<List<DreamPersonalAssociation>> = dao.observeAssociations()
        .map { rows ->
            rows.map { row ->
                readStored {
                    // Applies the same id and text limits that saveAssociation enforces, so a
                    // stored row is checked as strictly as new input.
                    require(isDreamUuid(row.id) && row.subject.validText(80) && row.association.validText(500))
                    DreamPersonalAssociation(row.id, row.subject, row.association)
                }
            }
        }.flowOn(analysisDispatcher).catch { throw classifyReadFailure(it) }

    override suspend fun saveAnalysis(
        entryId: String,
        revisions: List<DreamAiRevision>,
        notes: DreamUserNotes,
    ) = withContext(analysisDispatcher) {
        // Revision ids must be unique within the list, otherwise revisions.single below would
        // throw for the duplicated id.
        require(isDreamUuid(entryId) && revisions.map { it.id }.distinct().size == revisions.size)
        val rows = revisions.map { revision ->
            require(isDreamUuid(revision.id) && (revision.refinedFromId == null || isDreamUuid(revision.refinedFromId)))
            val requestJson = codec.encodeRequest(revision.request)
            val responseJson = codec.encodeResponse(revision.result)
            // Round-trip check: the encoded response must parse back into an equal result, so
            // decodeRevision can later rebuild exactly what was saved.
            require(parser.parse(responseJson, revision.request) == revision.result)
            DreamAiAnalysisEntity(
                revision.id, entryId, 1,
                requestJson, responseJson, revision.generatedAtEpochMillis, revision.refinedFromId,
            )
        }
        notes.reflection.validateReflection()
        val feedbackJson = codec.encodeFeedback(notes.feedback, notes.reflections)
        write {
            // The entry lookup, the reads of existing revisions and the inserts all see one
            // consistent state, and any throw inside rolls back the whole save.
            database.withTransaction {
                val entry = entries.get(entryId) ?: throw StorageException.NotFound()
                val existing = dao.analyses(entryId)
                // Merges stored and incoming rows by id, with incoming rows winning on a shared
                // id. Parent links and feedback targets may point at either kind.
                val all = (existing + rows).associateBy(DreamAiAnalysisEntity::id)
                rows.forEach { row ->
                    val current = dao.analysis(row.id)
                    // Only unknown ids are inserted. An id that is already stored must match the
                    // new row exactly, so repeating a save is harmless and stored revisions never
                    // change.
                    if (current == null) {
                        // New revisions are stored only while the dream text still matches the analysed narrative.
                        if (!entry.isDreamJournalEntry) throw DreamContentChangedException()
                        val revision = revisions.single { it.id == row.id }
                        // Example: if the user edits the dream text after it was analysed,
                        // entry.notes no longer equals the request narrative, and the whole save
                        // fails with DreamContentChangedException.
                        if (entry.notes == revision.request.narrative) {
                            // A revision cannot refine itself. Its parent may be stored or arrive
                            // in this same batch, whatever its position in rows.
                            row.refinedFromId?.let { require(it != row.id && it in all) }
                            dao.insertAnalysis(row)
                        } else {
                            throw DreamContentChangedException()
                        }
                    } else {
                        require(current == row)
                    }
                }
                // Caches decoded results per analysis id, so several feedback and reflection items
                // on one revision parse it only once.
                val availableResults = mutableMapOf<String, DreamAiResult>()
                notes.feedback.forEach { feedback ->
                    val result = availableResults.getOrPut(feedback.analysisId) { decodeRevision(all[feedback.analysisId] ?: throw IllegalArgumentException()).result }
                    // Example: with 3 explained themes and 5 themes, valid indices are 0 to 4.
                    val count = maxOf(result.explainedThemes.size, result.themes.size)
                    require(feedback.themeIndex in 0 until count)
                }
                notes.reflections.forEach { context ->
                    val result = availableResults.getOrPut(context.analysisId) { decodeRevision(all[context.analysisId] ?: throw IllegalArgumentException()).result }
                    // The expected question is reflectionQuestion, falling back to the first of
                    // reflectionQuestions. If both are absent, the question must equal null.
                    require(context.reflection.question == (result.reflectionQuestion ?: result.reflectionQuestions.firstOrNull()))
                }
                // Takeaway is owned by saveTakeaway. This save keeps the stored takeaway, or an
                // empty one if there is no row yet.
                val previous = dao.notes(entryId)
                dao.upsertNotes(
                    DreamAiUserNotesEntity(
                        entryId, notes.reflection?.question, notes.reflection?.answer,
                        previous?.takeaway.orEmpty(), feedbackJson,
                        maxOf(clock.millis(), previous?.updatedAtEpochMillis ?: Long.MIN_VALUE),
                    ),
                )
            }
        }
    }

    override suspend fun saveTakeaway(entryId: String, takeaway: String) {
        // The limit counts code points, so a character outside the Basic Multilingual Plane counts
        // once, not as two chars.
        require(isDreamUuid(entryId) && takeaway.codePointCount(0, takeaway.length) <= 2_000)
        write {
            database.withTransaction {
                // Only checks that the entry exists; the entry itself is not needed.
                entries.get(entryId) ?: throw StorageException.NotFound()
                val previous = dao.notes(entryId)
                dao.upsertNotes(
                    DreamAiUserNotesEntity(
                        entryId, previous?.reflectionQuestion, previous?.reflectionAnswer,
                        takeaway, previous?.feedbackJson ?: codec.encodeFeedback(emptyList()),
                        maxOf(clock.millis(), previous?.updatedAtEpochMillis ?: Long.MIN_VALUE),
                    ),
                )
            }
        }
    }

    override suspend fun saveAssociation(association: DreamPersonalAssociation) {
        require(
            isDreamUuid(association.id) && association.subject.validText(80) &&
                association.association.validText(500),
        )
        write {
            database.withTransaction {
                // Validation above runs on untrimmed text, but the stored subject and association
                // are trimmed.
                val previous = dao.association(association.id)
                dao.upsertAssociation(
                    DreamPersonalAssociationEntity(
                        association.id, association.subject.trim(), association.association.trim(),
                        maxOf(clock.millis(), previous?.updatedAtEpochMillis ?: Long.MIN_VALUE),
                    ),
                )
            }
        }
    }

    override suspend fun deleteAssociation(id: String) {
        require(isDreamUuid(id))
        // Runs without a transaction; it is a single DAO call.
        write { dao.deleteAssociation(id) }
    }

    private fun decodeRevision(row: DreamAiAnalysisEntity): DreamAiRevision = readStored {
        // Only schemaVersion 1 is accepted, the only version saveAnalysis writes.
        require(row.schemaVersion == 1 && isDreamUuid(row.id) && isDreamUuid(row.entryId))
        require(row.refinedFromId == null || isDreamUuid(row.refinedFromId))
        val request = codec.decodeRequest(row.requestJson)
        // A response that no longer parses against its own request is reported as CorruptData.
        val result = parser.parse(row.responseJson, request) ?: throw StorageException.CorruptData()
        DreamAiRevision(row.id, request, result, row.generatedAtEpochMillis, row.refinedFromId)
    }

    private fun decodeNotes(row: DreamAiUserNotesEntity?): DreamUserNotes = readStored {
        row?.let {
            // Question and answer must be both present or both absent, which is what lets the
            // answer be read with !! below.
            require(isDreamUuid(it.entryId) && (it.reflectionQuestion == null) == (it.reflectionAnswer == null))
            val reflection = it.reflectionQuestion?.let { question ->
                DreamReflectionContext(question, it.reflectionAnswer!!)
            }
            reflection.validateReflection()
            require(it.takeaway.codePointCount(0, it.takeaway.length) <= 2_000)
            // Feedback and reflections are both decoded from the one feedbackJson column, matching
            // how saveAnalysis encodes both into it. If there is no row, default notes are
            // returned.
            DreamUserNotes(reflection, it.takeaway, codec.decodeFeedback(it.feedbackJson), codec.decodeReflections(it.feedbackJson))
        } ?: DreamUserNotes()
    }

    private fun DreamReflectionContext?.validateReflection() {
        // A null reflection passes. Otherwise the question is limited by validText(300) and the
        // answer to 2,000 code points.
        this?.let { require(it.question.validText(300) && it.answer.codePointCount(0, it.answer.length) <= 2_000) }
    }

    /**
     * Every exception from the block, including require failures, NotFound and
     * DreamContentChangedException, is rethrown through classifyWriteFailure as an Update. Checks
     * made before calling write are not wrapped.
     */
    private suspend fun write(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: Exception) {
            throw classifyWriteFailure(error, WriteOperation.Update)
        }
    }
}
