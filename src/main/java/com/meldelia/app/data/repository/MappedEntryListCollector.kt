package com.meldelia.app.data.repository

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.relation.EntryWithRelations
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of rows to domain entries in the same order. An empty list is emitted as
 * an empty list.
 */
internal class MappedEntryListCollector<T>(
    private val collector: FlowCollector<List<SynchronicityEntry>>,
    private val repository: RoomEntryRepository
) : FlowCollector<List<EntryWithRelations>> {
    override suspend fun emit(value: List<EntryWithRelations>) {
        collector.emit(value.map(repository.mapper::toDomain))
    }
}
