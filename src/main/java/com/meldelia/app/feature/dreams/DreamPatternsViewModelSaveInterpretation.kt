package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiRevision
import com.meldelia.app.core.analysis.dreams.DreamInterpretationRepository
import com.meldelia.app.core.analysis.dreams.DreamUserNotes

internal suspend fun DreamPatternsViewModel.saveInterpretation(
    state: DreamPatternsUiState,
    entryId: String,
) {
        // Only revisions not yet persisted are passed on, so saving again never writes the same
        // revision twice.
        val unsaved: List<DreamAiRevision> = state.interpretation.revisions.filterNot {
            state.interpretation.savedRevisionIds.contains(it.id)
        }
        val repository: DreamInterpretationRepository? = interpretationRepository
        val notes: DreamUserNotes = state.interpretation.notes
        // Without a repository nothing is written, but the state below is still marked saved.
        repository?.saveAnalysis(entryId, unsaved, notes)
        updateInterpretation { current ->
            current.copy(
                savedRevisionIds = state.interpretation.revisions.map { it.id }.toSet(),
                isSaved = true,
            )
        }
}
