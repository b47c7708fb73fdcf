/*
 * Converts each emitted entity list into a list of display names. It uses the repository's
 * customEventTypeDisplay extension, which throws StorageException.CorruptData on an invalid row.
 * If any row is rejected, that throw aborts the emission, so downstream never sees a partial list.
 */
package com.meldelia.app.data.repository

import com.meldelia.app.data.local.entity.CustomEventTypeEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveCustomEventTypesFlowCollector(
    private val thisUnsafeFlow: FlowCollector<List<String>>,
    private val repository: RoomEntryRepository,
) : FlowCollector<List<CustomEventTypeEntity>> {
    override suspend fun emit(value: List<CustomEventTypeEntity>) {
        val list = ArrayList<String>(value.size)
        for (entity in value) {
            list.add(with(repository) { entity.customEventTypeDisplay() })
        }
        return thisUnsafeFlow.emit(list)
    }
}
