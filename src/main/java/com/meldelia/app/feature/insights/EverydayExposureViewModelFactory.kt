/*
 * Lets the lifecycle ViewModel provider build EverydayExposureViewModel with a supplied
 * repository.
 */
package com.meldelia.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository

internal class EverydayExposureViewModelFactory(
    private val repository: CommonOccurrenceAnalysisRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for unrelated classes, so the unchecked cast below only
        // runs for compatible types.
        require(modelClass.isAssignableFrom(EverydayExposureViewModel::class.java))
        return EverydayExposureViewModel(repository) as T
    }
}
