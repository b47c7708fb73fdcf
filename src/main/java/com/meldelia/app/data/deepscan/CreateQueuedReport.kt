package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.CreateReportResult
import com.meldelia.app.core.analysis.deepscan.DeepScanReportInput

private class CreateQueuedReport(
    private val repository: RoomDeepScanRepository,
    private val input: DeepScanReportInput,
) {
    suspend operator fun invoke(): CreateReportResult {
        val existing = repository.reportDao.getNonterminalReport()?.let(repository.mapper::toDomain)
        // At most one nonterminal report may exist; this throws rather than returning a result.
        check(existing == null) { "A Deep Scan already needs attention" }

        val entitlement = repository.billingDao.getOldestAvailableEntitlement(RoomDeepScanRepository.PRODUCT_ID)
            ?: return CreateReportResult.NoEntitlement
        repository.validateAvailableEntitlement(entitlement)
        // At least one unreserved unit must remain; for example, 3 remaining with 3 reserved
        // fails.
        check(entitlement.quantityRemaining - entitlement.quantityReserved > 0)

        val now = repository.clock.instant()
        val report = repository.mapper.queuedEntity(
            input = input,
            entitlementId = entitlement.entitlementId,
            reportId = repository.idGenerator(),
            timestamp = now,
        )
        repository.reportDao.insertReport(report)
        val reserved = repository.billingDao.reserveOne(
            entitlementId = entitlement.entitlementId,
            reservedAt = now.toEpochMilli(),
        )
        // The report row is already inserted here, so a failed reservation must throw.
        check(reserved == 1) { "Entitlement reservation lost its guard" }
        return CreateReportResult.Created(repository.mapper.toDomain(report))
    }
}
