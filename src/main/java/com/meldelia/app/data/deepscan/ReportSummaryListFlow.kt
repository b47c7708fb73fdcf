package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.data.local.entity.AnalysisReportEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ReportSummaryListFlow(
    private val upstream: Flow<List<AnalysisReportEntity>>,
    private val repository: RoomDeepScanRepository,
) : Flow<List<AnalysisReportSummary>> {
    override suspend fun collect(collector: FlowCollector<List<AnalysisReportSummary>>) {
        // Each upstream list is mapped whole and re-emitted in order, so an empty query result
        // emits an empty list.
        upstream.collect { entities ->
            collector.emit(entities.map(repository.mapper::toSummary))
        }
    }
}
