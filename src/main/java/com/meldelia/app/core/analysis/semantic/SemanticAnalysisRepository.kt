/*
 * Reads and triggers semantic analyses of journal entries: flows observe one entry, all records or
 * a journal summary, while suspending calls run analysis.
 */
package com.meldelia.app.core.analysis.semantic

import com.meldelia.app.core.model.SynchronicityEntry
import kotlinx.coroutines.flow.Flow

interface SemanticAnalysisRepository {
    fun observeEntry(entryId: String): Flow<SemanticAnalysisRecord?>
    fun observeAllAnalyses(): Flow<List<SemanticAnalysisRecord>>
    fun observeJournalSummary(): Flow<SemanticJournalSummary?>
    suspend fun analyze(entryId: String, force: Boolean = false): SemanticAnalysisRecord?
    suspend fun analyzeMissing(limit: Int = 5): Int

    /**
     * Reads exact-entry-bound metadata for the supplied entry objects.
     */
    suspend fun getCurrentAnalysesForEntries(entries: List<SynchronicityEntry>): List<SemanticAnalysisRecord> =
        throw UnsupportedOperationException("This repository does not provide exact-entry-bound semantic analyses")
}
