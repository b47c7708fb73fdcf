package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamInterpretationJournal

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class JournalCollector(
    private val viewModel: DreamPatternsViewModel,
    private val entryId: String,
) : FlowCollector<DreamInterpretationJournal> {
    override suspend fun emit(journal: DreamInterpretationJournal) {
        // Ignores emissions for an entry that is no longer loaded, so a late journal never
        // overwrites another dream.
        if (viewModel.journalEntryId != entryId) return
        viewModel._uiState.update { state ->
            val interpretation = state.interpretation
            val activeRevisionIdBeforeUpdate = interpretation.activeRevisionId
            val journalRevisionIds = journal.revisions.map { it.id }.toSet()
            // Keeps revisions that are neither saved nor in this journal, so unsaved work survives
            // a refresh.
            val localUnsaved = interpretation.revisions.filter { revision ->
                val isSaved = interpretation.savedRevisionIds.contains(revision.id)
                val inSnapshot = journalRevisionIds.contains(revision.id)
                !isSaved && !inSnapshot
            }
            val merged = (journal.revisions + localUnsaved)
                .sortedWith(DreamAiRevisionGeneratedAtComparator())
            // Keeps the previously active revision if present, else the newest; null when there
            // are no revisions.
            val active = merged.firstOrNull { it.id == activeRevisionIdBeforeUpdate } ?: merged.lastOrNull()
            // Merges notes against the last saved journal; with no baseline, the journal's notes
            // win.
            val currentNotes = viewModel.lastSavedJournal?.let {
                viewModel.mergeJournalNotes(
                    it.notes,
                    interpretation.notes,
                    journal.notes,
                )
            } ?: journal.notes
            state.copy(
                result = active?.result,
                interpretation = interpretation.copy(
                    false,
                    false,
                    merged,
                    active?.id,
                    journalRevisionIds,
                    currentNotes,
                    isPersisted = merged.isNotEmpty() &&
                        merged.all { revision -> journalRevisionIds.contains(revision.id) } &&
                        currentNotes.copy(takeaway = journal.notes.takeaway) == journal.notes,
                    takeawaySaved = currentNotes.takeaway.isNotEmpty() &&
                        currentNotes.takeaway == journal.notes.takeaway,
                ),
            )
        }
        // Set after the state update, so the next merge uses this journal as its baseline.
        viewModel.lastSavedJournal = journal
    }
}
