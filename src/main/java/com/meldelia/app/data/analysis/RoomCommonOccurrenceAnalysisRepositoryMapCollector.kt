/*
 * Adapts each upstream value into a nullable string by casting it to SemanticServiceState and
 * emitting repository.readyVersion(state) downstream; a value of another type throws
 * ClassCastException.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.SemanticServiceState

import kotlinx.coroutines.flow.FlowCollector

internal class RoomCommonOccurrenceAnalysisRepositoryMapCollector<T>(
    private val downstream: FlowCollector<String?>,
    private val repository: RoomCommonOccurrenceAnalysisRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as SemanticServiceState
        downstream.emit(
            repository.readyVersion(state),
        )
    }
}
