package com.meldelia.app.data.repository

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.relation.EntryWithRelations
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to the source flow and maps every row it emits through the repository
 * mapper.
 */
internal class MappedEntryFlow(
    private val flow: Flow<EntryWithRelations?>,
    private val repository: RoomEntryRepository
) : Flow<SynchronicityEntry> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<SynchronicityEntry>) {
        flow.collect(MappedEntryCollector<Any?>(collector as FlowCollector<SynchronicityEntry?>, repository))
    }
}
