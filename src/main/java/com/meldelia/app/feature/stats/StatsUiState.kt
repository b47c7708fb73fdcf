/*
 * Models the stats screen as loading, a loaded dashboard, or an error.
 */
package com.meldelia.app.feature.stats

sealed interface StatsUiState {
    data object Loading : StatsUiState

    data class Content(
        val dashboard: StatsDashboard,
    ) : StatsUiState

    data object Error : StatsUiState
}
