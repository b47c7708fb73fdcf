/*
 * Holds, as one immutable value, the dream patterns view state: the loaded snapshot, the selected
 * entry with its similar dreams, save progress, the AI request preview, result or failure, and
 * nested interpretation state.
 */
package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiFailure
import com.meldelia.app.core.analysis.dreams.DreamAiRequest
import com.meldelia.app.core.analysis.dreams.DreamAiResult
import com.meldelia.app.core.analysis.dreams.DreamSimilarity
import com.meldelia.app.core.analysis.dreams.DreamSnapshot

/**
 * A default instance has isLoading true, no snapshot, no errors and every AI flag false; a change
 * makes a copy that keeps the other fields.
 */
data class DreamPatternsUiState(
    val snapshot: DreamSnapshot? = null,
    val isLoading: Boolean = true,
    val loadError: Boolean = false,
    val selectedEntryId: String? = null,
    val similarDreams: List<DreamSimilarity> = emptyList(),
    val isSaving: Boolean = false,
    val saveError: DreamSaveError? = null,
    val aiPreview: DreamAiRequest? = null,
    val aiIncludeReflection: Boolean = false,
    val aiCanIncludeReflection: Boolean = false,
    val isAnalyzingAi: Boolean = false,
    val aiResult: DreamAiResult? = null,
    val aiFailure: DreamAiFailure? = null,
    val interpretation: DreamInterpretationUiState = DreamInterpretationUiState(),
)
