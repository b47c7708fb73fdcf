/*
 * Four states the insight detail screen can show; only Content carries data, pairing an insight
 * with its pattern.
 */
package com.meldelia.app.feature.insights

import com.meldelia.app.core.analysis.patterns.Insight
import com.meldelia.app.core.analysis.patterns.Pattern

sealed interface InsightDetailUiState {
    data object Loading : InsightDetailUiState

    data class Content(
        val insight: Insight,
        val pattern: Pattern,
    ) : InsightDetailUiState

    data object Error : InsightDetailUiState

    data object Missing : InsightDetailUiState
}
