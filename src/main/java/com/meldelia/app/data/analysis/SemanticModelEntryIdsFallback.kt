/*
 * Replaces any non-cancellation failure with an empty set of entry ids.
 */
package com.meldelia.app.data.analysis

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

private class SemanticModelEntryIdsFallback {
    suspend operator fun invoke(collector: FlowCollector<Set<String>>, cause: Throwable) {
        // Rethrown so cancellation still propagates.
        if (cause is CancellationException) throw cause
        collector.emit(emptySet())
    }
}
