/*
 * Builds an InsightDetailViewModel bound to one repository and patternId, so ViewModelProvider can
 * create it with constructor arguments.
 */
package com.meldelia.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository

internal class InsightDetailViewModelFactory(
    private val repository: PatternsAnalysisRepository,
    private val patternId: String,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for any other ViewModel class fails with IllegalArgumentException before the
        // unchecked cast.
        require(modelClass.isAssignableFrom(InsightDetailViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return InsightDetailViewModel(repository, patternId) as T
    }
}
