package com.meldelia.app.feature.timeline

/**
 * Estado do painel da timeline: [Loading], [Error] ou [Content] (sections agrupadas por data
 * civil local).
 */
sealed interface TimelineUiState {
    /**
     * The analysed IDs default to an empty set, so Content built without them marks no entry as
     * analysed.
     */
    data class Content(
        val sections: List<TimelineSection>,
        /**
         * IDs de entradas com análise semântica concluída.
         */
        val geminiAnalyzedEntryIds: Set<String> = emptySet(),
    ) : TimelineUiState

    data object Loading : TimelineUiState

    data object Error : TimelineUiState
}
