package com.meldelia.app.data.deepscan

import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.analysis.deepscan.DeepScanClassificationSet
import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.DeepScanReportContent
import com.meldelia.app.core.analysis.deepscan.DeepScanReportInput
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.analysis.deepscan.requireCanonicalUuid
import com.meldelia.app.core.billing.AnalysisReportType
import com.meldelia.app.data.local.entity.AnalysisReportEntity

import java.time.Instant

class DeepScanReportMapper(private val codec: DeepScanReportCodec = DeepScanReportCodec()) {
    fun queuedEntity(
        input: DeepScanReportInput,
        entitlementId: String,
        reportId: String,
        createdAt: Instant
    ): AnalysisReportEntity {
        // Fewer than 15 entries are rejected before any ID check; exactly 15 is allowed.
        require(input.inputEntryCount >= 15) {
            "A Deep Scan requires at least 15 entries"
        }
        requireCanonicalUuid(reportId)
        requireCanonicalUuid(entitlementId)
        // A queued row has no start, completion, model, summary, content, classification or
        // failure yet, zero attempts, and updatedAt equal to createdAt. The content schema version
        // is set up front to the report schema the codec writes.
        return AnalysisReportEntity(
            reportId = reportId,
            reportTypeKey = AnalysisReportType.DEEP_SCAN.storageKey,
            statusKey = ReportStatus.QUEUED.storageKey,
            entitlementId = entitlementId,
            createdAtEpochMs = createdAt.toEpochMilli(),
            startedAtEpochMs = null,
            completedAtEpochMs = null,
            analysisStartEpochMs = input.analysisStart.toEpochMilli(),
            analysisEndEpochMs = input.analysisEnd.toEpochMilli(),
            inputEntryCount = input.inputEntryCount,
            inputFingerprint = input.inputFingerprint,
            analysisVersion = input.analysisVersion,
            discoveryVersion = input.discoveryVersion,
            geminiModel = null,
            summary = null,
            contentSchemaVersion = "deep_scan_report_v1",
            structuredContentJson = null,
            providerClassificationJson = null,
            failureKey = null,
            attemptCount = 0,
            updatedAtEpochMs = createdAt.toEpochMilli()
        ).also { entity -> toDomain(entity) } // verifies the new entity maps to a valid report
    }

    /**
     * Decodes the whole entity, including both JSON columns, so stored content the codec rejects
     * makes this throw as well.
     */
    fun toSummary(entity: AnalysisReportEntity): AnalysisReportSummary = toDomain(entity).toSummary()

    fun toDomain(entity: AnalysisReportEntity): AnalysisReport {
        // A null column yields null content. A non-null value the codec rejects throws instead of
        // being treated as missing.
        val structuredContent = entity.structuredContentJson
            ?.let { content -> requireNotNull(codec.decodeOrNull(content)) { "Stored report content is invalid" } }
        val providerClassification = entity.providerClassificationJson
            ?.let { content ->
                requireNotNull(codec.decodeClassificationOrNull(content)) {
                    "Stored report classification is invalid"
                }
            }
        // Epoch milliseconds become Instants, and the nullable timestamps and the failure key stay
        // null when absent.
        return AnalysisReport(
            id = entity.reportId,
            reportType = enumForKey(entity.reportTypeKey, AnalysisReportType::storageKey),
            status = enumForKey(entity.statusKey, ReportStatus::storageKey),
            entitlementId = entity.entitlementId,
            createdAt = Instant.ofEpochMilli(entity.createdAtEpochMs),
            startedAt = entity.startedAtEpochMs?.let(Instant::ofEpochMilli),
            completedAt = entity.completedAtEpochMs?.let(Instant::ofEpochMilli),
            analysisStart = Instant.ofEpochMilli(entity.analysisStartEpochMs),
            analysisEnd = Instant.ofEpochMilli(entity.analysisEndEpochMs),
            inputEntryCount = entity.inputEntryCount,
            inputFingerprint = entity.inputFingerprint,
            analysisVersion = entity.analysisVersion,
            discoveryVersion = entity.discoveryVersion,
            geminiModel = entity.geminiModel,
            summary = entity.summary,
            contentSchemaVersion = entity.contentSchemaVersion,
            content = structuredContent,
            classification = providerClassification,
            failure = entity.failureKey?.let { key -> enumForKey(key, DeepScanFailure::storageKey) },
            attemptCount = entity.attemptCount,
            updatedAt = Instant.ofEpochMilli(entity.updatedAtEpochMs)
        )
    }

    /**
     * Uses the same singleOrNull lookup as the codec, but throws a fixed-message
     * IllegalArgumentException that nothing in this class catches.
     */
    private inline fun <reified T : Enum<T>> enumForKey(
        key: String,
        storageKey: (T) -> String
    ): T = enumValues<T>().singleOrNull { value -> storageKey(value) == key }
        ?: throw IllegalArgumentException("Unknown Deep Scan storage key")
}
