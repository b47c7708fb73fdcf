/*
 * Lets each analysis read the current zone and locale when it runs, then hands the work to
 * DefaultSynchronicityAnalyzer with the shared clock and dispatcher.
 */
package com.meldelia.app.core.analysis

import com.meldelia.app.core.model.SynchronicityEntry
import kotlinx.coroutines.CoroutineDispatcher
import java.time.Clock
import java.time.ZoneId
import java.util.Locale

class ProviderBackedSynchronicityAnalyzer(
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId,
    private val localeProvider: () -> Locale,
    private val dispatcher: CoroutineDispatcher,
) : SynchronicityAnalyzer {
    /**
     * A new default analyzer is built on every call, so a zone or locale change shows up in the
     * next snapshot.
     */
    override suspend fun analyze(entries: List<SynchronicityEntry>): AnalysisSnapshot =
        DefaultSynchronicityAnalyzer(
            clock = clock,
            analysisZone = currentZoneProvider(),
            locale = localeProvider(),
            dispatcher = dispatcher,
        ).analyze(entries)
}
