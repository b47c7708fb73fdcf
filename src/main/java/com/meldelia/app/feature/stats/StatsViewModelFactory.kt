/*
 * Builds StatsViewModel instances from a repository, an analyzer and two flows held by the
 * factory, so every model it creates shares the same dependencies.
 */
package com.meldelia.app.feature.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.core.analysis.SynchronicityAnalyzer
import com.meldelia.app.data.repository.EntryRepository
import kotlinx.coroutines.flow.Flow

internal class StatsViewModelFactory(
    private val repository: EntryRepository,
    private val analyzer: SynchronicityAnalyzer,
    private val calendarRefreshes: Flow<Unit>,
    private val semanticModelEntryIds: Flow<Set<String>>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Asking for any class that StatsViewModel cannot be assigned to fails with
        // IllegalArgumentException before a model is built.
        require(modelClass.isAssignableFrom(StatsViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return StatsViewModel(
            repository = repository,
            analyzer = analyzer,
            calendarRefreshes = calendarRefreshes,
            semanticModelEntryIds = semanticModelEntryIds,
        ) as T
    }
}
