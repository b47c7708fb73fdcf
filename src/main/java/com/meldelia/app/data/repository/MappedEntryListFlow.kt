package com.meldelia.app.data.repository

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.relation.EntryWithRelations
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to the source flow again and maps every list it emits.
 */
internal class MappedEntryListFlow(
    private val flow: Flow<List<EntryWithRelations>>,
    private val repository: RoomEntryRepository
) : Flow<List<SynchronicityEntry>> {
    override suspend fun collect(collector: FlowCollector<List<SynchronicityEntry>>) {
        flow.collect(MappedEntryListCollector<Any?>(collector, repository))
    }
}
