/*
 * Declares the contract for storing entries: callers collect Flow-returning reads to receive
 * updates, while one-off reads and create, update and delete are suspend calls made from
 * coroutines.
 */
package com.meldelia.app.data.repository

import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.UpdateEntryCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

interface EntryRepository {
    fun observeRecent(limit: Int): Flow<List<SynchronicityEntry>>
    fun observeAllForAnalysis(): Flow<List<SynchronicityEntry>>
    /**
     * Suspends until observeAllForAnalysis emits once, returns that list and then cancels the
     * collection, so implementations get a one-shot read without overriding it.
     */
    suspend fun getAllForAnalysisSnapshot(): List<SynchronicityEntry> =
        observeAllForAnalysis().first()
    fun observeTimeline(): Flow<List<SynchronicityEntry>>
    fun observe(id: String): Flow<SynchronicityEntry?>
    suspend fun get(id: String): SynchronicityEntry?
    fun observeCustomSources(): Flow<List<String>>
    fun observeCustomEventTypes(): Flow<List<String>>
    suspend fun create(command: CreateEntryCommand): String
    suspend fun update(command: UpdateEntryCommand)
    suspend fun delete(id: String)
}
