package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamPersonalAssociation

import kotlinx.coroutines.flow.FlowCollector

private class AssociationsEmitCollector(
    private val viewModel: DreamPatternsViewModel,
) : FlowCollector<List<DreamPersonalAssociation>> {
    override suspend fun emit(associations: List<DreamPersonalAssociation>) {
        val activeRequest = viewModel._uiState.value.aiPreview ?: viewModel.activeRequest
        // A request that used an association no longer present is stale, so it is withdrawn.
        if (activeRequest != null && activeRequest.personalAssociations.any { it !in associations }) {
            viewModel.dismissAiPreview()
            if (viewModel._uiState.value.isAnalyzingAi) viewModel.cancelAiAnalysis()
        }
        viewModel.updateInterpretation {
            it.copy(associations = associations, associationsLoading = false)
        }
    }
}
