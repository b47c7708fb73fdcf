package com.meldelia.app.data.repository

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.relation.EntryWithRelations
import kotlinx.coroutines.flow.FlowCollector

/**
 * A null row is emitted as null instead of being passed to the mapper.
 */
internal class MappedEntryCollector<T>(
    private val collector: FlowCollector<SynchronicityEntry?>,
    private val repository: RoomEntryRepository
) : FlowCollector<EntryWithRelations?> {
    override suspend fun emit(value: EntryWithRelations?) {
        collector.emit(value?.let(repository.mapper::toDomain))
    }
}
