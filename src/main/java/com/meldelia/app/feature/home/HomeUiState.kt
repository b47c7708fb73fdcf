/*
 * Models the home screen as one of three states: loading, a loaded Content snapshot, or an error.
 * Content needs only a summary, recent entries and a greeting period, and every other part has a
 * default.
 */
package com.meldelia.app.feature.home

import com.meldelia.app.core.analysis.GreetingPeriod
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRecord
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.feature.analysis.DeepScanActionState
import com.meldelia.app.feature.analysis.DeepScanDialog
import java.time.LocalDate

internal sealed interface HomeUiState {
    data object Loading : HomeUiState

    /**
     * Optional parts default to null, empty or unavailable, so a Content built from the three
     * required values alone shows no spotlight, deep scan dialog or message.
     */
    data class Content(
        val summary: HomeSummary,
        val recentEntries: List<SynchronicityEntry>,
        val greetingPeriod: GreetingPeriod,
        val displayName: String? = null,
        val geminiAnalyzedEntryIds: Set<String> = emptySet(),
        val dataSpotlight: DataSpotlightRecord? = null,
        val dataSpotlightServiceAvailable: Boolean = true,
        val deepScanAction: DeepScanActionState = DeepScanActionState.Unavailable(null),
        val deepScanDialog: DeepScanDialog? = null,
        val deepScanMessage: HomeDeepScanMessage? = null,
        val currentDate: LocalDate? = null,
    ) : HomeUiState

    /**
     * Error is a singleton with no payload, so it carries no cause or message.
     */
    data object Error : HomeUiState
}
