/*
 * Contract to observe one entry's journal and all associations as flows, with suspend calls to
 * save analyses, takeaways and associations or delete one.
 */
package com.meldelia.app.core.analysis.dreams

import kotlinx.coroutines.flow.Flow

interface DreamInterpretationRepository {
    fun observeJournal(entryId: String): Flow<DreamInterpretationJournal>
    fun observeAssociations(): Flow<List<DreamPersonalAssociation>>
    suspend fun saveAnalysis(entryId: String, revisions: List<DreamAiRevision>, notes: DreamUserNotes)
    suspend fun saveTakeaway(entryId: String, takeaway: String)
    suspend fun saveAssociation(association: DreamPersonalAssociation)
    suspend fun deleteAssociation(id: String)
}
