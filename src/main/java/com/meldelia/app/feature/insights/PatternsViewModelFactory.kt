/*
 * Builds PatternsViewModel for a ViewModelProvider. It always passes the semantic repository, so
 * the journal summary is observed, and leaves the stop timeout at its default.
 */
package com.meldelia.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRepository

@Suppress("UNCHECKED_CAST")
internal class PatternsViewModelFactory(
    private val repository: PatternsAnalysisRepository,
    private val commonOccurrenceRepository: CommonOccurrenceAnalysisRepository,
    private val semanticAnalysisRepository: SemanticAnalysisRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that cannot hold a PatternsViewModel fails here with IllegalArgumentException.
        // That check is what makes the unchecked cast to T below hold for the classes that pass.
        require(modelClass.isAssignableFrom(PatternsViewModel::class.java))
        return PatternsViewModel(
            repository = repository,
            commonOccurrenceRepository = commonOccurrenceRepository,
            semanticAnalysisRepository = semanticAnalysisRepository,
        ) as T
    }
}
