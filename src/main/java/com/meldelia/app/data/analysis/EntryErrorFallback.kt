/*
 * Maps any non-cancellation failure to the single Error state on the given collector.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class EntryErrorFallback {
    suspend operator fun invoke(collector: FlowCollector<EntryCommonOccurrenceState>, cause: Throwable) {
        // Rethrown so cancellation still propagates rather than showing as Error.
        if (cause is CancellationException) throw cause
        collector.emit(EntryCommonOccurrenceState.Error)
    }
}
