/*
 * Flow that yields, for each SemanticServiceState emitted upstream, the repository's readyVersion
 * string for it. Collecting starts the upstream, and every value passes through a fresh map
 * collector wrapping the caller's collector.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.SemanticServiceState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RoomCommonOccurrenceAnalysisRepositoryMapFlow(
    private val upstream: Flow<SemanticServiceState>,
    private val repository: RoomCommonOccurrenceAnalysisRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(
            RoomCommonOccurrenceAnalysisRepositoryMapCollector<SemanticServiceState>(
                downstream = collector,
                repository = repository,
            ),
        )
    }
}
