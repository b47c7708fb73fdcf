package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.SynchronicityEntry
import kotlinx.coroutines.flow.Flow

/**
 * Read boundary for Patterns analysis snapshots and evidence.
 */
interface PatternsAnalysisRepository {
    /** Observes the current analysis snapshot. */
    fun observeSnapshot(): Flow<PatternsSnapshot>

    /**
     * Returns a snapshot for the supplied entries. The default implementation
     * does not support this and throws [UnsupportedOperationException].
     */
    suspend fun getSnapshotForEntries(entries: List<SynchronicityEntry>): PatternsSnapshot {
        // Implementations that cannot bind a snapshot to the exact given entries inherit this, so
        // callers must expect the exception.
        throw UnsupportedOperationException("This repository does not provide exact-entry-bound Patterns snapshots")
    }

    /** Observes the evidence for one pattern. */
    fun observeEvidence(patternId: String): Flow<PatternEvidence?>
}
