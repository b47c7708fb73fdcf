/*
 * Defines the patterns screen states: loading, error, or content.
 */
package com.meldelia.app.feature.insights

import com.meldelia.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.meldelia.app.core.analysis.patterns.PatternsSnapshot
import com.meldelia.app.core.analysis.semantic.SemanticJournalSummary

sealed interface PatternsUiState {
    data object Loading : PatternsUiState
    data object Error : PatternsUiState
    /**
     * Both summaries default to null, so Content can be built from the snapshot alone.
     */
    data class Content(
        val snapshot: PatternsSnapshot,
        val everydayExposure: EverydayExposureSummary? = null,
        val semanticSummary: SemanticJournalSummary? = null,
    ) : PatternsUiState
}
