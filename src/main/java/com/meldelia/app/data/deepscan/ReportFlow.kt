package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.data.local.entity.AnalysisReportEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ReportFlow(
    private val upstream: Flow<AnalysisReportEntity?>,
    private val repository: RoomDeepScanRepository,
) : Flow<AnalysisReport?> {
    override suspend fun collect(collector: FlowCollector<AnalysisReport?>) {
        // Every upstream emission is mapped and re-emitted, so a missing row reaches collectors as
        // null rather than ending the flow.
        upstream.collect { entity ->
            collector.emit(entity?.let(repository.mapper::toDomain))
        }
    }
}
