/*
 * Creates EntryDetailViewModel instances bound to one entry id, passing its repositories and
 * semantic retry callback through.
 */
package com.meldelia.app.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRepository
import com.meldelia.app.data.repository.EntryRepository

class EntryDetailViewModelFactory(
    private val repository: EntryRepository,
    private val contextRepository: CommonOccurrenceAnalysisRepository,
    private val semanticAnalysisRepository: SemanticAnalysisRepository,
    private val semanticAnalysisRetry: (String) -> Unit,
    private val entryId: String,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class fails with IllegalArgumentException, so the unchecked cast
        // below only runs for compatible types.
        require(modelClass.isAssignableFrom(EntryDetailViewModel::class.java))

        // Arguments are positional, and contextRepository fills the view model's common-occurrence
        // repository parameter.
        return EntryDetailViewModel(
            repository,
            entryId,
            contextRepository,
            semanticAnalysisRepository,
            semanticAnalysisRetry,
        ) as T
    }
}
