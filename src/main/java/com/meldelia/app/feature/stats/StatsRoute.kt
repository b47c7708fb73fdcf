/*
 * Builds the stats ViewModel from app-container dependencies, including a calendar refresh flow
 * derived from the clock, zone and locale providers, then renders its lifecycle-collected state
 * through StatsScreen, routing retries back to the ViewModel.
 */
package com.meldelia.app.feature.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.core.analysis.calendarRefreshFlow
import com.meldelia.app.core.analysis.nextStatsCalendarBoundary
import com.meldelia.app.di.AppContainer

@Composable
fun StatsRoute(
    appContainer: AppContainer,
    onDreamPatterns: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.entryRepository
    val analyzer = appContainer.analyzer
    val commonOccurrenceAnalysisRepository = appContainer.commonOccurrenceAnalysisRepository
    // Remembered so recomposition reuses one observation flow instead of creating a new one on
    // each pass.
    val semanticModelEntryIds = remember(commonOccurrenceAnalysisRepository) {
        commonOccurrenceAnalysisRepository.observeSemanticModelEntryIds()
    }
    val clock = appContainer.clock
    val currentZoneProvider = appContainer.currentZoneProvider
    val localeProvider = appContainer.localeProvider
    // Keyed only on the three providers; providerChanges is read when this block first runs and is
    // not a key.
    val calendarRefreshes = remember(clock, currentZoneProvider, localeProvider) {
        calendarRefreshFlow(
            clock = clock,
            currentZoneProvider = currentZoneProvider,
            localeProvider = localeProvider,
            nextBoundary = ::nextStatsCalendarBoundary,
            providerChanges = appContainer.calendarChanges,
        )
    }
    // The factory is consulted only when no StatsViewModel exists yet in the owner's store.
    val factory = remember(repository, analyzer, calendarRefreshes, semanticModelEntryIds) {
        StatsViewModelFactory(repository, analyzer, calendarRefreshes, semanticModelEntryIds)
    }
    val viewModel = viewModel<StatsViewModel>(factory = factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Refreshes on every resume, such as when returning from the dream patterns screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }

    StatsScreen(
        state = state,
        onRetry = viewModel::retry,
        onDreamPatterns = onDreamPatterns,
        modifier = modifier,
    )
}
