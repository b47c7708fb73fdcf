package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamSnapshot

import kotlinx.coroutines.flow.update

private class SelectionObserver(
    private val viewModel: DreamPatternsViewModel,
) : suspend (Pair<DreamSnapshot, String?>) -> Unit {
    override suspend fun invoke(pair: Pair<DreamSnapshot, String?>) {
        val (snapshot, selected) = pair
        // A selection missing from the snapshot resolves to null.
        val resolvedSelection = selected?.takeIf { snapshot.dreams.any { it.entry.id == selected } }
        if (selected != resolvedSelection) {
            // Written back so saved state forgets an entry that no longer exists.
            viewModel.savedStateHandle.set("dreamEntryId", resolvedSelection)
        }
        // A running analysis built for another snapshot or selection is stale.
        if (viewModel.aiSource != null && viewModel.aiSource != viewModel.aiSourceFor(snapshot, resolvedSelection)) {
            viewModel.cancelAiAnalysis()
        }
        viewModel.discardUnsavedRevisionsForChangedDream(snapshot, resolvedSelection)
        val candidates = resolvedSelection?.let { viewModel.priorSelector.select(snapshot, it) }.orEmpty()
        // The preview's request is checked before the active one.
        val activeRequest = viewModel._uiState.value.aiPreview ?: viewModel.activeRequest
        // Cancels if the request used a dream that is no longer a candidate.
        if (activeRequest != null && activeRequest.approvedDreams.any { it !in candidates }) {
            viewModel.cancelAiAnalysis()
        }
        // Reloads the journal only when the entry changes.
        if (viewModel.journalEntryId != resolvedSelection) {
            viewModel.loadJournal(resolvedSelection)
        }
        val similarDreams = resolvedSelection?.let { viewModel.engine.similarDreams(snapshot, it) }
            .orEmpty()
        viewModel._uiState.update { state ->
            state.copy(
                snapshot,
                false,
                false,
                resolvedSelection,
                similarDreams,
                interpretation = state.interpretation.copy(candidates = candidates),
            )
        }
    }
}
