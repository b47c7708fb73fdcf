/*
 * Wraps each analysis result in the Content state and emits it to the collector given at
 * construction.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceResult
import com.meldelia.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState

import kotlinx.coroutines.flow.FlowCollector

private class EntryContentEmitter(private val collector: FlowCollector<EntryCommonOccurrenceState>) {
    suspend operator fun invoke(result: CommonOccurrenceResult) {
        // Suspends until the collector accepts the value.
        collector.emit(EntryCommonOccurrenceState.Content(result))
    }
}
