/*
 * State of the entries screen: entries, load and delete progress, search text and analysed entry
 * ids.
 */
package com.meldelia.app.feature.entries

import com.meldelia.app.core.model.SynchronicityEntry

/**
 * When visibleEntries is left out, it takes the given entries list, so a state with no filter
 * shows every entry.
 */
data class MyEntriesUiState(
    val entries: List<SynchronicityEntry> = emptyList(),
    val isLoading: Boolean = true,
    val loadError: Boolean = false,
    val pendingDelete: SynchronicityEntry? = null,
    val isDeleting: Boolean = false,
    val deleteError: Boolean = false,
    val geminiAnalyzedEntryIds: Set<String> = emptySet(),
    val searchQuery: String = "",
    val visibleEntries: List<SynchronicityEntry> = entries,
)
