/*
 * Exposes observable streams of per-entry analysis state, everyday exposure summaries, the IDs of
 * entries scored with the semantic model, and candidate weights. It also provides a suspend call
 * that reanalyzes stale entries in batches of the given size.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import kotlinx.coroutines.flow.Flow

interface CommonOccurrenceAnalysisRepository {
    fun observeEntry(entryId: String): Flow<EntryCommonOccurrenceState?>
    fun observeEverydayExposure(limit: Int = 30): Flow<EverydayExposureSummary?>

    fun observeSemanticModelEntryIds(): Flow<Set<String>>

    fun observeCandidateWeights(): Flow<CommonOccurrenceCandidateWeights>

    suspend fun reanalyzeStaleEntries(batchSize: Int = 5): Int
}
