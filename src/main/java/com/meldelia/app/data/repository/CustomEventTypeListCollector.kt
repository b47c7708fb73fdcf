package com.meldelia.app.data.repository

import com.meldelia.app.data.local.entity.CustomEventTypeEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts each emitted list through the repository's display mapping, keeping the list order.
 */
internal class CustomEventTypeListCollector<T>(
    private val collector: FlowCollector<List<String>>,
    private val repository: RoomEntryRepository
) : FlowCollector<List<CustomEventTypeEntity>> {
    override suspend fun emit(value: List<CustomEventTypeEntity>) {
        collector.emit(value.map { with(repository) { it.customEventTypeDisplay() } })
    }
}
