/*
 * Replaces a failure with one neutral weight set, an empty map tagged with a fixed version, while
 * letting cancellation through.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

private class CandidateWeightsFallback {
    suspend operator fun invoke(
        collector: FlowCollector<CommonOccurrenceCandidateWeights>,
        cause: Throwable,
    ) {
        // Rethrown so cancellation still ends the coroutine rather than being swallowed.
        if (cause is CancellationException) throw cause
        collector.emit(
            CommonOccurrenceCandidateWeights(
                emptyMap(),
                "common-occurrence-neutral-v1",
            ),
        )
    }
}
