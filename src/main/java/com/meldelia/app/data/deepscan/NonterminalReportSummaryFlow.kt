package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.data.local.entity.AnalysisReportEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NonterminalReportSummaryFlow(
    private val upstream: Flow<AnalysisReportEntity?>,
    private val repository: RoomDeepScanRepository,
) : Flow<AnalysisReportSummary?> {
    override suspend fun collect(collector: FlowCollector<AnalysisReportSummary?>) {
        // A null entity passes through as null instead of being mapped, and each upstream emission
        // yields exactly one summary.
        upstream.collect { entity ->
            collector.emit(entity?.let(repository.mapper::toSummary))
        }
    }
}
