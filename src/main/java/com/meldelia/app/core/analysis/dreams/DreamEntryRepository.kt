/*
 * Exposes dream entries as live flows or one-shot snapshots. Implementers supply only three
 * members, and every default method ends up reading observeAll.
 */
package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.DreamEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

interface DreamEntryRepository {
    fun observeAll(): Flow<List<DreamEntry>>
    fun observe(id: String): Flow<DreamEntry?>
    suspend fun get(id: String): DreamEntry?

    fun observeAllForAnalysis(): Flow<List<DreamEntry>> = observeAll()

    /**
     * Suspends until observeAll emits its first list, then returns that list.
     */
    suspend fun getAllSnapshot(): List<DreamEntry> =
        observeAll().first()

    suspend fun getAllForAnalysisSnapshot(): List<DreamEntry> =
        getAllSnapshot()
}
