/*
 * Pairs an entry's AI revisions with user notes, both empty by default.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamInterpretationJournal(
    val revisions: List<DreamAiRevision> = emptyList(),
    val notes: DreamUserNotes = DreamUserNotes(),
) {
}
