package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.data.local.EntitlementSummaryRow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveSummaryFlow(
    private val source: Flow<EntitlementSummaryRow?>,
    private val repository: RoomEntitlementRepository,
) : Flow<EntitlementSummary> {
    override suspend fun collect(
        collector: FlowCollector<EntitlementSummary>,
    ) {
        // Every upstream row, including null, is mapped and emitted in order; nothing is cached
        // between emissions.
        source.collect { row ->
            collector.emit(repository.toDomain(row))
        }
    }
}
