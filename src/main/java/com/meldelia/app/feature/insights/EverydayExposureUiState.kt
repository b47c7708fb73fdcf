/*
 * Models what the everyday-exposure insight can show: a loading state, a not-enough-data state, or
 * a summary.
 */
package com.meldelia.app.feature.insights

import com.meldelia.app.core.analysis.commonoccurrence.EverydayExposureSummary

sealed interface EverydayExposureUiState {
    data object Loading : EverydayExposureUiState

    data object NotEnoughData : EverydayExposureUiState

    data class Content(
        val summary: EverydayExposureSummary,
    ) : EverydayExposureUiState
}
