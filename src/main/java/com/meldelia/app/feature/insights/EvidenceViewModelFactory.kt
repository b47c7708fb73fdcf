/*
 * Builds EvidenceViewModel from a fixed repository, pattern id and semantic-id stream for a
 * ViewModelProvider.
 */
package com.meldelia.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository
import kotlinx.coroutines.flow.Flow

internal class EvidenceViewModelFactory(
    private val repository: PatternsAnalysisRepository,
    private val patternId: String,
    private val semanticModelEntryIds: Flow<Set<String>>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless EvidenceViewModel can be assigned to the
        // requested class, which keeps the cast below valid.
        require(modelClass.isAssignableFrom(EvidenceViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return EvidenceViewModel(repository, patternId, semanticModelEntryIds) as T
    }
}
