/*
 * Builds MyEntriesViewModel for ViewModelProvider, passing the repository and entry-ID flow given
 * at construction.
 */
package com.meldelia.app.feature.entries

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.data.repository.EntryRepository
import kotlinx.coroutines.flow.Flow

internal class MyEntriesViewModelFactory(
    private val repository: EntryRepository,
    private val semanticModelEntryIds: Flow<Set<String>>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for any class that MyEntriesViewModel cannot be assigned
        // to, so the unchecked cast below holds.
        require(modelClass.isAssignableFrom(MyEntriesViewModel::class.java))
        return MyEntriesViewModel(
            repository,
            semanticModelEntryIds,
        ) as T
    }
}
