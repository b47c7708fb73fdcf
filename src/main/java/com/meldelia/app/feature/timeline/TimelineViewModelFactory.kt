/*
 * Supplies TimelineViewModel instances to a ViewModelProvider, handing each one the same
 * repository and semantic-id flow.
 */
package com.meldelia.app.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.meldelia.app.data.repository.EntryRepository

import kotlinx.coroutines.flow.Flow

internal class TimelineViewModelFactory(
    private val repository: EntryRepository,
    private val semanticModelEntryIds: Flow<Set<String>>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects any requested class that TimelineViewModel cannot be assigned to, which is what
        // makes the unchecked cast hold.
        require(modelClass.isAssignableFrom(TimelineViewModel::class.java))
        return TimelineViewModel(repository, semanticModelEntryIds) as T
    }
}
