/*
 * Turns any non-cancellation failure into a null summary on the collector.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.EverydayExposureSummary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class ExposureFlowFallback {
    suspend operator fun invoke(collector: FlowCollector<EverydayExposureSummary?>, cause: Throwable) {
        // Rethrown so cancellation isn't turned into a null summary.
        if (cause is CancellationException) throw cause
        collector.emit(null)
    }
}
