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
 * Room-backed Deep Scan repository. Every storage failure reaches callers as
 * DeepScanStorageException, while coroutine cancellation passes through unchanged.
 */
class RoomDeepScanRepository internal constructor(
    private val database: MeldeliaDatabase,
    private val clock: Clock = Clock.systemUTC(),
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val codec: DeepScanReportCodec = DeepScanReportCodec(),
    private val mapper: DeepScanReportMapper = DeepScanReportMapper(codec)
) : DeepScanRepository {
    private val billingDao = database.billingDao()
    private val entryDao = database.entryDao()
    private val reportDao = database.analysisReportDao()

    override fun observeReports(): Flow<List<AnalysisReportSummary>> =
        reportDao.observeReports()
            .map { entities -> entities.map(mapper::toSummary) }
            .catch { failure -> throw stableFailure("report observation", failure) }

    override fun observeReport(reportId: String): Flow<AnalysisReport?> {
        // Checked when the flow is created, not when it is collected, so a malformed id throws
        // IllegalArgumentException directly instead of the wrapped storage exception.
        requireCanonicalUuid(reportId)
        return reportDao.observeReport(reportId)
            .map { entity -> entity?.let(mapper::toDomain) }
            .catch { failure -> throw stableFailure("report observation", failure) }
    }

    override fun observeNonterminalReport(): Flow<AnalysisReportSummary?> =
        reportDao.observeNonterminalReport()
            .map { entity -> entity?.let(mapper::toSummary) }
            .catch { failure ->
                throw stableFailure("nonterminal report observation", failure)
            }

    override suspend fun getReport(reportId: String): AnalysisReport? =
        storage("report read") {
            // Unlike the observers, the id check runs inside storage, so a malformed id surfaces
            // here as DeepScanStorageException.
            requireCanonicalUuid(reportId)
            reportDao.getReport(reportId)?.let(mapper::toDomain)
        }

    override suspend fun createQueuedReport(input: DeepScanReportInput): CreateReportResult =
        storage("report reservation") {
            // The entitlement check, reservation and report insert commit or roll back together.
            // Any failed check throws inside the transaction, so a reserved entitlement is never
            // left without its report.
            database.withTransaction {
                // A null result throws IllegalArgumentException, which storage wraps.
                val entitlement = requireNotNull(billingDao.getAvailableEntitlement(PRODUCT_ID)) {
                    "Deep Scan entitlement was not found"
                }
                validateAvailableEntitlement(entitlement)
                val reportId = idGenerator()
                val nowEpochMs = clock.instant().toEpochMilli()
                // Exactly one row must change. Any other count aborts the transaction before the
                // report row is written.
                check(billingDao.reserveEntitlement(entitlement.entitlementId, nowEpochMs) == 1) {
                    "Deep Scan entitlement was not reserved"
                }
                reportDao.insertReport(
                    mapper.toQueuedEntity(reportId, entitlement.entitlementId, input, nowEpochMs)
                )
                // Reads the row back inside the same transaction, so the result reflects what was
                // stored.
                CreateReportResult.Created(requireReport(reportId))
            }
        }

    override suspend fun rebaseline(reportId: String, input: DeepScanReportInput) {
        storage("report rebaseline") {
            requireCanonicalUuid(reportId)
            // The update time comes from the caller's input, not from the injected clock.
            val updatedAtEpochMs = input.clientCreatedAtEpochMs
            val result = reportDao.rebaselineDraft(
                reportId = reportId,
                entryRevision = input.localEntryRevision,
                entrySnapshotHash = input.entrySnapshotHash,
                entrySnapshotJson = codec.encodeSnapshot(input.entrySnapshot),
                updatedAtEpochMs = updatedAtEpochMs
            )
            // Zero rows means no report matched the id and the draft conditions of
            // rebaselineDraft, and the call fails.
            check(result == 1) { "Queued Deep Scan report was not rebaselined" }
        }
    }

    override suspend fun markRunning(reportId: String) {
        storage("report start") {
            requireCanonicalUuid(reportId)
            val nowEpochMs = clock.instant().toEpochMilli()
            val statuses = STARTABLE_STATUSES.map(ReportStatus::storageKey)
            check(
                reportDao.startReport(
                    reportId = reportId,
                    nowEpochMs = nowEpochMs,
                    expectedStatuses = statuses
                ) == 1
            ) { "Deep Scan report cannot be started from its current status" }
        }
    }

    override suspend fun saveClassification(
        reportId: String,
        classification: DeepScanClassificationSet,
        modelVersion: String
    ) {
        storage("classification write") {
            requireCanonicalUuid(reportId)
            val normalizedModelVersion =
                modelVersion.requireNonBlank("Model version")
            val nowEpochMs = clock.instant().toEpochMilli()
            val classificationJson = codec.encodeClassification(classification)
            // The hash covers the whole set, while each per-part row below stores only its own
            // part.
            val classificationHash = classification.classificationHash()
            // Each part is written in its own transaction. If a later part fails, earlier parts
            // stay saved and the snapshot below is never written.
            classification.classifiedParts.forEach { part ->
                database.withTransaction {
                    val result = reportDao.savePartClassification(
                        reportId = reportId,
                        partId = part.part.partId,
                        interpretationAuthority =
                            part.part.interpretationAuthority.storageKey,
                        symbolRole = part.classification.symbolRole.storageKey,
                        dominantEmotion = part.classification.dominantEmotion.storageKey,
                        perspective = part.classification.perspective.storageKey,
                        uncertaintyFlagsJson =
                            codec.encodeUncertaintyFlags(part.classification.uncertaintyFlags),
                        classificationJson =
                            codec.encodeClassification(
                                DeepScanClassificationSet(
                                    listOf(part),
                                    classification.synthesisClassification
                                )
                            ),
                        resolvedLinkedEntryId =
                            part.linkageResolution.resolvedLinkedEntryId,
                        classifiedNeighborEntryIdsJson =
                            codec.encodeStringList(part.neighborResolution.neighborEntryIds),
                        classificationModelVersion = normalizedModelVersion,
                        classificationSchemaVersion = DEEP_SCAN_SCHEMA_VERSION,
                        updatedAtEpochMs = nowEpochMs
                    )
                    check(result == 1) { "Deep Scan entry part was not found" }
                }
            }
            // The snapshot is written only after every part succeeded, and only if the report's
            // status allows it.
            database.withTransaction {
                val result = reportDao.saveClassificationSnapshot(
                    reportId = reportId,
                    classificationJson = classificationJson,
                    classificationHash = classificationHash,
                    updatedAtEpochMs = nowEpochMs
                )
                check(result == 1) {
                    "Deep Scan classification cannot be saved from the current status"
                }
            }
        }
    }

    override suspend fun complete(
        reportId: String,
        content: DeepScanReportContent
    ) {
        storage("report completion") {
            requireCanonicalUuid(reportId)
            val nowEpochMs = clock.instant().toEpochMilli()
            val resultJson = codec.encodeReportContent(content)
            val resultHash = content.reportHash()
            val result = reportDao.completeReport(
                reportId = reportId,
                modelVersion = content.modelVersion,
                promptVersion = content.promptVersion,
                policyVersion = content.policyVersion,
                resultJson = resultJson,
                resultHash = resultHash,
                nowEpochMs = nowEpochMs
            )
            check(result == 1) {
                "Deep Scan report cannot be completed from its current status"
            }
        }
    }

    // Only a RUNNING report may move to retryable failure.
    override suspend fun failRetryable(reportId: String, failure: DeepScanFailure) {
        storage("report failure") {
            requireCanonicalUuid(reportId)
            val result = reportDao.failReportRetryable(
                reportId = reportId,
                failureCode = failure.code.storageKey,
                failureMessage = failure.message,
                nowEpochMs = clock.instant().toEpochMilli(),
                statuses = listOf(ReportStatus.RUNNING.storageKey)
            )
            check(result == 1) { "Deep Scan report cannot transition to failure" }
        }
    }

    override suspend fun cancel(reportId: String) {
        storage("report cancellation") {
            requireCanonicalUuid(reportId)
            check(
                reportDao.cancelReport(
                    reportId = reportId,
                    nowEpochMs = clock.instant().toEpochMilli(),
                    statuses = CANCELLABLE_STATUSES.map(ReportStatus::storageKey)
                ) == 1
            ) { "Deep Scan report cannot be canceled from its current status" }
        }
    }

    // Returns the number of RUNNING reports the DAO marked as failed, which may be zero.
    override suspend fun recoverInterruptedReports(): Int =
        storage("report recovery") {
            database.withTransaction {
                reportDao.failInterruptedReports(
                    nowEpochMs = clock.instant().toEpochMilli(),
                    statuses = listOf(ReportStatus.RUNNING.storageKey)
                )
            }
        }

    private suspend fun requireReport(reportId: String): AnalysisReport {
        val entity = requireNotNull(reportDao.getReport(reportId)) {
            "Report was not found"
        }
        return mapper.toDomain(entity)
    }

    // Each rule throws IllegalArgumentException, which storage wraps, rolling back the caller's
    // transaction. Quantities must nest. For example, granted 3, remaining 2 and reserved 1
    // passes, but reserved 3 fails because it exceeds remaining.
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
        // The purchase ledger must agree with the entitlement: same token and product, purchased,
        // granted and fully consumed.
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
            // Rethrown first so cancellation is never logged or wrapped as a storage failure.
            throw cause
        } catch (cause: DeepScanStorageException) {
            // Already-wrapped failures pass through so nested storage calls do not wrap or log
            // them twice.
            throw cause
        } catch (cause: Throwable) {
            throw stableFailure(action, cause)
        }

    private fun stableFailure(action: String, cause: Throwable): DeepScanStorageException {
        // Flow catch blocks call this directly, so cancellation must be rethrown here as well.
        if (cause is CancellationException) throw cause
        // Returned as-is, so a failure is logged at most once.
        if (cause is DeepScanStorageException) return cause
        Log.e(LOG_TAG, "Room Deep Scan $action failed", cause)
        return DeepScanStorageException(cause)
    }

    private companion object {
        const val LOG_TAG = "MeldeliaStorage"
        const val PURCHASE_GRANT_TYPE = "purchase"
        val PRODUCT_ID = AnalysisProductCatalog.deepScan.productId
        /**
         * Starting is allowed from QUEUED, and also from FAILED_RETRYABLE so a failed run can be
         * retried.
         */
        val STARTABLE_STATUSES: Set<ReportStatus> =
            setOf(ReportStatus.QUEUED, ReportStatus.FAILED_RETRYABLE)
        /**
         * Cancellation is allowed from the same statuses as starting. A RUNNING report cannot be
         * cancelled.
         */
        val CANCELLABLE_STATUSES: Set<ReportStatus> =
            setOf(ReportStatus.QUEUED, ReportStatus.FAILED_RETRYABLE)
    }
}
