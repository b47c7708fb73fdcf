package com.meldelia.app.data.dreams

import com.meldelia.app.core.analysis.dreams.DreamEntryRepository
import com.meldelia.app.core.model.DreamEntry
import com.meldelia.app.core.model.toDreamEntryOrNull
import com.meldelia.app.data.repository.EntryRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [DreamEntryRepository] backed by [EntryRepository].
 *
 * Rows that don't convert to a [DreamEntry] are left out of [observeAll] and read as null
 * from [observe] and [get].
 */
class RoomDreamEntryRepository(
    private val entries: EntryRepository,
) : DreamEntryRepository {

    /**
     * A missing row and a row that doesn't convert both emit null.
     */
    override fun observe(id: String): Flow<DreamEntry?> =
        entries.observe(id).map { it?.toDreamEntryOrNull() }

    /**
     * Rows that fail conversion are dropped, so the emitted list can be shorter than the stored
     * rows.
     */
    override fun observeAll(): Flow<List<DreamEntry>> =
        entries.observeAllForAnalysis().map { rows ->
            rows.mapNotNull { it.toDreamEntryOrNull() }
        }

    override suspend fun get(id: String): DreamEntry? =
        entries.get(id)?.toDreamEntryOrNull()
}
