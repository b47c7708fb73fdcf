/*
 * Suspending contract that turns a list of entries into an AnalysisSnapshot.
 */
package com.meldelia.app.core.analysis

import com.meldelia.app.core.model.SynchronicityEntry

interface SynchronicityAnalyzer {
    suspend fun analyze(entries: List<SynchronicityEntry>): AnalysisSnapshot
}
