/*
 * Reruns stale-entry analysis on the repository, five entries per batch, each time the
 * invalidation flow emits. start launches one collector on a private scope, and close cancels that
 * scope.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CommonOccurrenceReanalysisCoordinator(
    private val repository: CommonOccurrenceAnalysisRepository,
    invalidations: Flow<Unit>,
    dispatcher: CoroutineDispatcher
) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val invalidationFlow = invalidations
    private var job: Job? = null

    @Synchronized
    fun start() {
        // Skips launching a second collector; a finished or cancelled job lets start launch again.
        if (job?.isActive == true) return
        job = scope.launch {
            // collectLatest cancels a still-running reanalysis when a newer invalidation arrives.
            invalidationFlow.collectLatest {
                repository.reanalyzeStaleEntries(batchSize = BATCH_SIZE)
            }
        }
    }

    override fun close() {
        // Once cancelled, the scope runs nothing that a later start launches.
        scope.cancel()
    }

    private companion object {
        const val BATCH_SIZE = 5
    }
}
