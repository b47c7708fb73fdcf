/*
 * Models the evidence screen's states as Loading, Missing, Error, or Content, which holds one
 * insight with its entries.
 */
package com.meldelia.app.feature.insights

import com.meldelia.app.core.analysis.patterns.Insight
import com.meldelia.app.core.model.SynchronicityEntry

sealed interface EvidenceUiState {
    data object Loading : EvidenceUiState

    data object Missing : EvidenceUiState

    /**
     * Entry ids in geminiAnalyzedEntryIds default to an empty set when none are given.
     */
    data class Content(
        val insight: Insight,
        val entries: List<SynchronicityEntry>,
        val geminiAnalyzedEntryIds: Set<String> = emptySet(),
    ) : EvidenceUiState

    data object Error : EvidenceUiState
}
