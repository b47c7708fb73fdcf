/*
 * Turns each emitted list of source rows into display strings via the repository's
 * customSourceDisplay check. The output list is sized to the input up front. One invalid row
 * throws StorageException.CorruptData, ending the emission before anything is forwarded
 * downstream.
 */
package com.meldelia.app.data.repository

import com.meldelia.app.data.local.entity.CustomSourceEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveCustomSourcesFlowCollector(
    private val thisUnsafeFlow: FlowCollector<List<String>>,
    private val repository: RoomEntryRepository,
) : FlowCollector<List<CustomSourceEntity>> {
    override suspend fun emit(value: List<CustomSourceEntity>) {
        val list = ArrayList<String>(value.size)
        for (entity in value) {
            list.add(with(repository) { entity.customSourceDisplay() })
        }
        return thisUnsafeFlow.emit(list)
    }
}
