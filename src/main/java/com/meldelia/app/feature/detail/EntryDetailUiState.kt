/*
 * Models the four states the detail screen renders: loading, missing entry, error and loaded
 * content.
 */
package com.meldelia.app.feature.detail

import com.meldelia.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.model.SynchronicityEntry

sealed interface EntryDetailUiState {
    data object Loading : EntryDetailUiState
    data object Missing : EntryDetailUiState
    data object Error : EntryDetailUiState
    /**
     * Only the entry is required, because context defaults to Unavailable and semantic analysis to
     * null until each arrives.
     */
    data class Content(
        val entry: SynchronicityEntry,
        val everydayContext: EntryCommonOccurrenceState = EntryCommonOccurrenceState.Unavailable,
        val semanticAnalysis: SemanticAnalysisRecord? = null,
    ) : EntryDetailUiState
}
