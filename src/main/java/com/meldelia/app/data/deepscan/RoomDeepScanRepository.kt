/*
 * Stores Deep Scan reports in Room and ties each report's lifecycle to one reserved unit of a
 * purchased entitlement. Most mutating methods follow one pattern: inside storage() and a Room
 * transaction they read the report, check its status in Kotlin, issue a DAO update guarded by an
 * expected status, and require exactly one changed row, so any mismatch throws and rolls the whole
 * transaction back. createQueuedReport reserves a unit and inserts a queued report; markRunning,
 * saveClassification, complete, failRetryable, rebaseline and cancel then move it between states.
 * complete spends the reservation and cancel releases it. Flow observers map entities to domain
 * types and turn failures into DeepScanStorageException through stableFailure.
 */
package com.meldelia.app.data.deepscan

import android.util.Log
import androidx.room.withTransaction
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.analysis.deepscan.CreateReportResult
import com.meldelia.app.core.analysis.deepscan.DeepScanClassificationSet
import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.DeepScanReportContent
import com.meldelia.app.core.analysis.deepscan.DeepScanReportInput
import com.meldelia.app.core.analysis.deepscan.DeepScanRepository
import com.meldelia.app.core.analysis.deepscan.DeepScanStorageException
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.analysis.deepscan.requireBoundedText
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.AnalysisReportType
import com.meldelia.app.core.billing.ConsumptionStatus
import com.meldelia.app.core.billing.EntitlementAvailability
import com.meldelia.app.core.billing.GrantStatus
import com.meldelia.app.core.billing.PurchaseLedgerState
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.local.entity.AnalysisEntitlementEntity
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The clock, id generator, codec and mapper default to UTC system time, random UUID strings and
 * fresh instances, and can be replaced through the internal constructor.
 */
class RoomDeepScanRepository internal constructor(
    private val database: MeldeliaDatabase,
    private val clock: Clock = Clock.systemUTC(),
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val codec: DeepScanReportCodec = DeepScanReportCodec(),
    private val mapper: DeepScanReportMapper = DeepScanReportMapper(codec)
) : DeepScanRepository {
    // The DAOs are fetched once, at construction, and shared by every method.
    private val billingDao = database.billingDao()
    private val entryDao = database.entryDao()
    private val reportDao = database.analysisReportDao()

    // catch sits after map, so both database errors and mapping errors reach stableFailure;
    // exceptions thrown by the collector itself are not intercepted.
    override fun observeReports(): Flow<List<AnalysisReportSummary>> =
        reportDao.observeReports()
            .map { entities -> entities.map(mapper::toSummary) }
            .catch { failure -> throw stableFailure("report observation", failure) }

    // The id is checked when the method is called, before any flow exists, so a malformed id
    // throws straight to the caller and is not wrapped the way storage() wraps.
    override fun observeReport(reportId: String): Flow<AnalysisReport?> {
        requireCanonicalUuid(reportId)
        return reportDao.observeReport(reportId)
            .map { entity -> entity?.let(mapper::toDomain) }
            .catch { failure -> throw stableFailure("report observation", failure) }
    }

    // Emits null whenever the DAO reports no nonterminal report.
    override fun observeNonterminalReport(): Flow<AnalysisReportSummary?> =
        reportDao.observeNonterminalReport()
            .map { entity -> entity?.let(mapper::toSummary) }
            .catch { failure ->
                throw stableFailure("nonterminal report observation", failure)
            }

    override suspend fun getReport(reportId: String): AnalysisReport? =
        storage("report read") {
            // Unlike observeReport, a rejected id here passes through storage(), which wraps it.
            requireCanonicalUuid(reportId)
            reportDao.getReport(reportId)?.let(mapper::toDomain)
        }

    // Returns NoEntitlement when nothing is available; otherwise the insert and the reservation
    // share one transaction, so a failure in either leaves neither.
    override suspend fun createQueuedReport(input: DeepScanReportInput): CreateReportResult =
        storage("report reservation") {
            database.withTransaction {
                val existing = reportDao.getNonterminalReport()?.let(mapper::toDomain)
                // Only one nonterminal report may exist at a time; this check throws, and
                // storage() wraps the failure.
                check(existing == null) { "A Deep Scan already needs attention" }

                // Picks the oldest available entitlement; the early return commits a transaction
                // that wrote nothing.
                val entitlement = billingDao.getOldestAvailableEntitlement(PRODUCT_ID)
                    ?: return@withTransaction CreateReportResult.NoEntitlement
                validateAvailableEntitlement(entitlement)
                // Free units are remaining minus reserved: remaining 3 with reserved 1 leaves 2
                // and passes; remaining 2 with reserved 2 leaves 0 and throws.
                check(entitlement.quantityRemaining - entitlement.quantityReserved > 0)

                val now = clock.instant()
                // The entitlement id is stored on the report so complete and cancel can later
                // spend or release the same reservation.
                val report = mapper.queuedEntity(
                    input = input,
                    entitlementId = entitlement.entitlementId,
                    reportId = idGenerator(),
                    createdAt = now,
                )
                reportDao.insertReport(report)
                // The report is inserted first; if the guarded reservation changes no row, the
                // check below throws and the insert is rolled back too.
                val reserved = billingDao.reserveOne(
                    entitlementId = entitlement.entitlementId,
                    updatedAtEpochMs = now.toEpochMilli(),
                )
                check(reserved == 1) { "Entitlement reservation lost its guard" }
                // The result is mapped from the in-memory entity rather than read back from the
                // table.
                CreateReportResult.Created(mapper.toDomain(report))
            }
        }

    // Works only on a FAILED_RETRYABLE report; it replaces the input window, count and fingerprint
    // and records INPUT_CHANGED as the failure.
    override suspend fun rebaseline(reportId: String, input: DeepScanReportInput) {
        storage("report rebaseline") {
            requireCanonicalUuid(reportId)
            database.withTransaction {
                val report = requireReport(reportId)
                require(report.status == ReportStatus.FAILED_RETRYABLE) {
                    "Only a retryable report can be rebaselined"
                }
                // Only the fingerprint is compared: an input with the same fingerprint but a
                // different analysis window returns here and leaves the stored window as it was.
                if (report.inputFingerprint == input.inputFingerprint) return@withTransaction
                val now = clock.instant().toEpochMilli()
                val updated = reportDao.rebaseline(
                    reportId = reportId,
                    expectedStatusKeys = listOf(ReportStatus.FAILED_RETRYABLE.storageKey),
                    analysisStartEpochMs = input.analysisStart.toEpochMilli(),
                    analysisEndEpochMs = input.analysisEnd.toEpochMilli(),
                    inputEntryCount = input.inputEntryCount,
                    inputFingerprint = input.inputFingerprint,
                    updatedAtEpochMs = now,
                )
                // Zero rows means the status changed after the read above, so the transaction is
                // abandoned.
                check(updated == 1) { "Report rebaseline lost its status guard" }
                // The report stays retryable, now flagged as having changed input.
                val failed = reportDao.markFailedRetryable(
                    reportId = reportId,
                    expectedStatusKey = ReportStatus.FAILED_RETRYABLE.storageKey,
                    failureKey = DeepScanFailure.INPUT_CHANGED.storageKey,
                    updatedAtEpochMs = now,
                )
                check(failed == 1) { "Input-change marker lost its status guard" }
                // The re-read makes the transaction fail and roll back if the updated row is
                // missing or cannot be mapped; the value itself is discarded.
                requireReport(reportId)
            }
        }
    }

    // Starts a QUEUED or FAILED_RETRYABLE report.
    override suspend fun markRunning(reportId: String) {
        storage("report start") {
            requireCanonicalUuid(reportId)
            // Room commits only if the block returns, and rolls the whole update back if it
            // throws.
            database.withTransaction {
                val report = requireReport(reportId)
                require(report.status in STARTABLE_STATUSES) {
                    "Report cannot start from its current state"
                }
                val timestamp = clock.instant().toEpochMilli()
                // The guard uses the status just read, so if another writer changes it first, zero
                // rows update and the check fails.
                val updated = reportDao.markRunning(
                    reportId = reportId,
                    expectedStatusKeys = listOf(report.status.storageKey),
                    startedAtEpochMs = timestamp,
                    updatedAtEpochMs = timestamp,
                )
                check(updated == 1) { "Report start lost its status guard" }
                requireReport(reportId)
            }
        }
    }

    // Allowed only while the report is RUNNING; the model version stored here is the one complete
    // later requires.
    override suspend fun saveClassification(
        reportId: String,
        classification: DeepScanClassificationSet,
        modelVersion: String
    ) {
        storage("classification write") {
            requireCanonicalUuid(reportId)
            // Model versions over the 160 limit are rejected before any encoding or transaction
            // work.
            modelVersion.requireBoundedText("Gemini model", 160)
            // Encoding happens before the transaction opens, so a classification that fails to
            // encode never touches the database.
            val encoded = codec.encodeClassification(classification)
            database.withTransaction {
                val report = requireReport(reportId)
                require(report.status == ReportStatus.RUNNING) {
                    "Classification can only be saved for a running report"
                }
                val updated = reportDao.saveClassification(
                    reportId = reportId,
                    expectedStatusKey = ReportStatus.RUNNING.storageKey,
                    providerClassificationJson = encoded,
                    geminiModel = modelVersion,
                    updatedAtEpochMs = clock.instant().toEpochMilli(),
                )
                check(updated == 1) { "Classification write lost its status guard" }
                requireReport(reportId)
            }
        }
    }

    // Calling it again on a COMPLETE report returns without changes; any other non-RUNNING status
    // is rejected.
    override suspend fun complete(
        reportId: String,
        content: DeepScanReportContent
    ) {
        storage("report completion") {
            requireCanonicalUuid(reportId)
            database.withTransaction {
                val entity = requireReport(reportId)
                if (entity.status == ReportStatus.COMPLETE) return@withTransaction
                require(entity.status == ReportStatus.RUNNING) { "Only a running report can complete" }
                val encoded = codec.encode(content)
                val supportIds = content.allSupportingEntryIds
                if (supportIds.isNotEmpty()) {
                    // The comparison is by set, so duplicate ids collapse: supporting ids [a, a,
                    // b] pass when the entries a and b both exist, and fail when b has been
                    // deleted.
                    val found = entryDao.getExistingIds(supportIds).toSet()
                    check(found == supportIds.toSet()) { "Report completion lost supporting entries" }
                }
                val now = clock.instant().toEpochMilli()
                // The reservation is spent before the status changes; both run in one transaction,
                // so a failure in either undoes the other.
                val spent = billingDao.spendReservedOne(entity.entitlementId, now)
                check(spent == 1) { "Report completion lost its reservation guard" }
                val changed = reportDao.markComplete(
                    reportId = reportId,
                    expectedStatusKey = ReportStatus.RUNNING.storageKey,
                    completedAtEpochMs = now,
                    geminiModel = requireNotNull(entity.geminiModel),
                    summary = content.summary,
                    structuredContentJson = encoded,
                    updatedAtEpochMs = now
                )
                check(changed == 1) { "Report completion lost its status guard" }
                requireReport(reportId)
            }
        }
    }

    // Records the failure key and leaves the report retryable, from where markRunning or
    // rebaseline can pick it up.
    override suspend fun failRetryable(reportId: String, failure: DeepScanFailure) {
        storage("report failure") {
            requireCanonicalUuid(reportId)
            database.withTransaction {
                val report = requireReport(reportId)
                require(report.status == ReportStatus.RUNNING) {
                    "Only a running report can become retryable"
                }
                val updated = reportDao.markFailedRetryable(
                    reportId = reportId,
                    expectedStatusKey = ReportStatus.RUNNING.storageKey,
                    failureKey = failure.storageKey,
                    updatedAtEpochMs = clock.instant().toEpochMilli(),
                )
                check(updated == 1) { "Report failure lost its status guard" }
                requireReport(reportId)
            }
        }
    }

    // Returns without changes if the report is already CANCELLED; only QUEUED or FAILED_RETRYABLE
    // reports can be cancelled, and cancelling returns the reserved unit to the entitlement.
    override suspend fun cancel(reportId: String) {
        storage("report cancellation") {
            requireCanonicalUuid(reportId)
            database.withTransaction {
                val entity = requireReport(reportId)
                if (entity.status == ReportStatus.CANCELLED) return@withTransaction
                require(entity.status in CANCELLABLE_STATUSES) { "Only queued or retryable reports can be cancelled" }
                val now = clock.instant().toEpochMilli()
                // Writes the report's own stored window, count and fingerprint back through the
                // rebaseline query, guarded by the status just read.
                val rebaselined = reportDao.rebaseline(
                    reportId = reportId,
                    expectedStatusKeys = listOf(entity.status.storageKey),
                    analysisStartEpochMs = entity.analysisStart.toEpochMilli(),
                    analysisEndEpochMs = entity.analysisEnd.toEpochMilli(),
                    inputEntryCount = entity.inputEntryCount,
                    inputFingerprint = entity.inputFingerprint,
                    updatedAtEpochMs = now
                )
                check(rebaselined == 1) { "Cancelled report compaction lost its status guard" }
                // Releasing before marking cancelled is safe to order this way because a failed
                // check later rolls the release back.
                val released = billingDao.releaseReservedOne(entity.entitlementId, now)
                check(released == 1) { "Report cancellation lost its reservation guard" }
                val changed = reportDao.markCancelled(reportId, listOf(entity.status.storageKey), now)
                check(changed == 1) { "Report cancellation lost its status guard" }
                requireReport(reportId)
            }
        }
    }

    // Passes RUNNING as the expected status and INTERRUPTED as the failure key, and returns the
    // row count the DAO reports.
    override suspend fun recoverInterruptedReports(): Int =
        storage("report recovery") {
            database.withTransaction {
                reportDao.recoverInterruptedReports(
                    expectedStatusKey = ReportStatus.RUNNING.storageKey,
                    failureKey = DeepScanFailure.INTERRUPTED.storageKey,
                    updatedAtEpochMs = clock.instant().toEpochMilli(),
                )
            }
        }

    // A missing report throws IllegalArgumentException, which storage() then wraps.
    private suspend fun requireReport(reportId: String): AnalysisReport {
        val entity = requireNotNull(reportDao.getReport(reportId)) {
            "Report was not found"
        }
        return mapper.toDomain(entity)
    }

    // Checks the entitlement row and the purchase behind it against the catalog before a unit is
    // reserved. Quantities must nest: granted 3, remaining 2, reserved 1 passes, while reserved 3
    // with remaining 2 throws. Any failed requirement aborts the surrounding transaction.
    private suspend fun validateAvailableEntitlement(entity: AnalysisEntitlementEntity) {
        requireCanonicalUuid(entity.entitlementId)
        require(entity.productId == PRODUCT_ID)
        val product = AnalysisProductCatalog.requireDefinition(entity.productId)
        require(product.enabled)
        require(product.reportType == AnalysisReportType.DEEP_SCAN)
        require(product.grant.reportType == AnalysisReportType.DEEP_SCAN)
        require(entity.grantTypeKey == PURCHASE_GRANT_TYPE)
        val purchaseToken = requireNotNull(entity.purchaseToken) {
            "Deep Scan entitlement must retain its purchase token"
        }
        require(purchaseToken.isNotBlank())
        require(entity.availabilityStatusKey == EntitlementAvailability.AVAILABLE.storageKey)
        require(entity.quantityGranted > 0)
        require(entity.quantityRemaining in 0..entity.quantityGranted)
        require(entity.quantityReserved in 0..entity.quantityRemaining)
        require(entity.createdAtEpochMs >= 0L)
        require(entity.updatedAtEpochMs >= entity.createdAtEpochMs)
        // The entitlement's purchase token must match a ledger purchase for the same product that
        // is purchased, granted and fully consumed.
        val purchase = requireNotNull(billingDao.getPurchase(purchaseToken)) {
            "Deep Scan entitlement purchase was not found"
        }
        require(purchase.purchaseToken == purchaseToken)
        require(purchase.productId == PRODUCT_ID)
        require(purchase.purchaseStateKey == PurchaseLedgerState.PURCHASED.storageKey)
        require(purchase.grantStatusKey == GrantStatus.GRANTED.storageKey)
        require(purchase.consumptionStatusKey == ConsumptionStatus.COMPLETE.storageKey)
    }

    // Cancellation and storage exceptions pass through; any other failure is logged and wrapped.
    private suspend fun <T> storage(action: String, block: suspend () -> T): T =
        try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: DeepScanStorageException) {
            throw cause
        } catch (cause: Throwable) {
            throw stableFailure(action, cause)
        }

    // Flow observers call this directly; storage() calls it for other failures. An existing
    // DeepScanStorageException is returned as is, so it is neither wrapped nor logged twice.
    // Coroutine cancellation uses this CancellationException type on the JVM, so it is rethrown
    // without being logged.
    private fun stableFailure(action: String, cause: Throwable): DeepScanStorageException {
        if (cause is CancellationException) throw cause
        if (cause is DeepScanStorageException) return cause
        Log.e(LOG_TAG, "Room Deep Scan $action failed", cause)
        return DeepScanStorageException(cause)
    }

    private companion object {
        const val LOG_TAG = "MeldeliaStorage"
        const val PURCHASE_GRANT_TYPE = "purchase"
        val PRODUCT_ID = AnalysisProductCatalog.deepScan.productId
        /**
         * STARTABLE_STATUSES and CANCELLABLE_STATUSES hold the same two statuses but are separate
         * sets, so one can change without altering the other.
         */
        val STARTABLE_STATUSES: Set<ReportStatus> =
            setOf(ReportStatus.QUEUED, ReportStatus.FAILED_RETRYABLE)
        val CANCELLABLE_STATUSES: Set<ReportStatus> =
            setOf(ReportStatus.QUEUED, ReportStatus.FAILED_RETRYABLE)
    }
}
