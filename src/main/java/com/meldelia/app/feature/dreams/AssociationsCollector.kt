package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamInterpretationRepository

import java.util.concurrent.CancellationException

private class AssociationsCollector(
    private val repository: DreamInterpretationRepository,
    private val viewModel: DreamPatternsViewModel,
) {
    suspend fun run() {
        try {
            repository.observeAssociations().collect(AssociationsEmitCollector(viewModel))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            viewModel.dismissAiPreview()
            viewModel.updateInterpretation {
                it.copy(associations = emptyList(), associationsLoading = true)
            }
        }
    }
}
