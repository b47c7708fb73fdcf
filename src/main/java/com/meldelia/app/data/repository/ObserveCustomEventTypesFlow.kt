/*
 * Each collection subscribes to the Room source afresh and wraps the downstream collector in
 * ObserveCustomEventTypesFlowCollector. That collector converts every emitted entity list through
 * the repository's display check before passing it on.
 */
package com.meldelia.app.data.repository

import com.meldelia.app.data.local.entity.CustomEventTypeEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored custom event types to their display strings. */
internal class ObserveCustomEventTypesFlow(
    private val source: Flow<List<CustomEventTypeEntity>>,
    private val repository: RoomEntryRepository,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(ObserveCustomEventTypesFlowCollector(collector, repository))
    }
}
