/*
 * Each collection subscribes to the source flow and routes its emissions through
 * ObserveCustomSourcesFlowCollector. That collector validates and converts every custom source row
 * before forwarding the resulting list.
 */
package com.meldelia.app.data.repository

import com.meldelia.app.data.local.entity.CustomSourceEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored custom sources to their display strings. */
internal class ObserveCustomSourcesFlow(
    private val source: Flow<List<CustomSourceEntity>>,
    private val repository: RoomEntryRepository,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(ObserveCustomSourcesFlowCollector(collector, repository))
    }
}
