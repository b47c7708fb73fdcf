/*
 * Runs semantic analysis of entries on one background coroutine that drains a bounded channel of
 * work items. Work arrives three ways: start() seeds a self-renewing legacy backfill, a collector
 * enqueues ids that newly appear in entry snapshots, and callers post ids through enqueue or
 * retry. A lock-guarded map keeps each entry's pending state, so repeated requests for one id fold
 * into at most one normal and one forced pass. Errors go to onFailure, while cancellation
 * propagates. Items posted before start() wait in the channel until start() launches the worker.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRepository
import com.meldelia.app.core.model.SynchronicityEntry
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Owns a single analysis worker, the legacy backfill queue, and the bounded live-entry
 * queue. Integrations post entry ids; the analysis itself happens inside
 * [SemanticAnalysisRepository].
 */
class SemanticAnalysisCoordinator(
    private val repository: SemanticAnalysisRepository,
    private val entrySnapshots: Flow<List<SynchronicityEntry>>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val onFailure: (Throwable) -> Unit = {},
) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val queue = Channel<AnalysisWork>(QUEUE_CAPACITY)
    // An id is present while an analysis for it is queued or running; the worker removes it when
    // that id's chain of passes ends.
    private val entryQueueStates = mutableMapOf<String, EntryQueueState>()
    private val entryQueueLock = Any()
    // Makes repeated start() calls no-ops.
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch { consumeQueue() }
        enqueueWork(AnalysisWork.Legacy(remaining = LEGACY_BATCH_LIMIT))
        entrySnapshots?.let { snapshots ->
            scope.launch {
                var knownIds: Set<String>? = null
                snapshots.collect { entries ->
                    val currentIds = entries.mapTo(linkedSetOf()) { it.id }
                    val previousIds = knownIds
                    // The first snapshot only records a baseline, so entries that already exist
                    // are not analyzed here; each later emission enqueues at most one new id, the
                    // lowest in sort order.
                    if (previousIds != null) {
                        (currentIds - previousIds)
                            .sorted()
                            .take(MAX_SNAPSHOT_ANALYSES)
                            .forEach { enqueue(it) }
                    }
                    knownIds = currentIds
                }
            }
        }
    }

    fun enqueue(entryId: String) {
        require(entryId.isNotBlank())
        enqueueEntry(entryId, force = false)
    }

    fun retry(entryId: String) {
        require(entryId.isNotBlank())
        enqueueEntry(entryId, force = true)
    }

    private suspend fun consumeQueue() {
        for (work in queue) {
            when (work) {
                is AnalysisWork.Entry -> consumeEntry(work)
                is AnalysisWork.Legacy -> {
                    try {
                        val analyzed = repository.analyzeMissing(limit = 1)
                        // Each legacy item analyzes at most one missing entry and queues the next
                        // item with one less remaining. Starting from 5, the items run with 5, 4,
                        // 3, 2 and 1, so there are at most five analyses. The chain stops early
                        // once nothing is left to analyze.
                        if (analyzed > 0 && work.remaining > 1) {
                            enqueueWork(AnalysisWork.Legacy(work.remaining - 1))
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so that cancelling the scope stops the worker instead of being
                        // reported as a failure.
                        throw error
                    } catch (error: Exception) {
                        onFailure(error)
                    }
                }
            }
        }
    }

    private suspend fun consumeEntry(initialWork: AnalysisWork.Entry) {
        var work: AnalysisWork.Entry? = initialWork
        while (work != null) {
            try {
                repository.analyze(work.entryId, force = work.force)
            } catch (error: CancellationException) {
                clearEntryState(work.entryId)
                throw error
            } catch (error: Exception) {
                onFailure(error)
            }
            // Follow-up passes run inline on the worker rather than going back through the
            // channel, so a full queue cannot drop them.
            work = nextEntryWork(work)
        }
    }

    // A request of the other kind that arrived during a run schedules one more pass of that kind.
    // For example, enqueue(a) followed by retry(a) moves NORMAL to NORMAL_THEN_FORCE; after the
    // normal run the state becomes FORCED and a forced pass runs; after that the state is removed.
    private fun nextEntryWork(completed: AnalysisWork.Entry): AnalysisWork.Entry? {
        synchronized(entryQueueLock) {
            return when {
                !completed.force &&
                    entryQueueStates[completed.entryId] == EntryQueueState.NORMAL_THEN_FORCE -> {
                    entryQueueStates[completed.entryId] = EntryQueueState.FORCED
                    AnalysisWork.Entry(completed.entryId, force = true)
                }
                completed.force &&
                    entryQueueStates[completed.entryId] == EntryQueueState.FORCED_THEN_NORMAL -> {
                    entryQueueStates[completed.entryId] = EntryQueueState.NORMAL
                    AnalysisWork.Entry(completed.entryId, force = false)
                }
                else -> {
                    entryQueueStates.remove(completed.entryId)
                    null
                }
            }
        }
    }

    private fun clearEntryState(entryId: String) {
        synchronized(entryQueueLock) {
            entryQueueStates.remove(entryId)
        }
    }

    private fun enqueueEntry(entryId: String, force: Boolean) {
        synchronized(entryQueueLock) {
            // A request matching the kind already pending is absorbed, and a third request is
            // ignored once both kinds are pending.
            when (entryQueueStates[entryId]) {
                null -> {
                    entryQueueStates[entryId] = if (force) EntryQueueState.FORCED else EntryQueueState.NORMAL
                    val accepted = enqueueWork(AnalysisWork.Entry(entryId, force))
                    // Dropping the state after a rejected send lets a later request for this id be
                    // queued again.
                    if (!accepted) entryQueueStates.remove(entryId)
                }
                EntryQueueState.NORMAL -> if (force) {
                    entryQueueStates[entryId] = EntryQueueState.NORMAL_THEN_FORCE
                }
                EntryQueueState.FORCED -> if (!force) {
                    entryQueueStates[entryId] = EntryQueueState.FORCED_THEN_NORMAL
                }
                EntryQueueState.NORMAL_THEN_FORCE, EntryQueueState.FORCED_THEN_NORMAL -> Unit
            }
        }
    }

    private fun enqueueWork(work: AnalysisWork): Boolean {
        // trySend never suspends; it fails when the 64 slots are full or the channel is closed.
        val accepted = queue.trySend(work).isSuccess
        if (!accepted) onFailure(IllegalStateException("Semantic analysis queue capacity exhausted"))
        return accepted
    }

    override fun close() {
        // Closing the channel first makes later enqueue calls fail. Cancelling the scope then
        // stops the worker and the snapshot collector.
        queue.close()
        scope.cancel()
    }

    private sealed interface AnalysisWork {
        data class Entry(val entryId: String, val force: Boolean) : AnalysisWork
        data class Legacy(val remaining: Int) : AnalysisWork
    }

    private enum class EntryQueueState {
        NORMAL,
        NORMAL_THEN_FORCE,
        FORCED,
        FORCED_THEN_NORMAL,
    }

    private companion object {
        const val LEGACY_BATCH_LIMIT = 5
        const val MAX_SNAPSHOT_ANALYSES = 1
        const val QUEUE_CAPACITY = 64
    }
}
