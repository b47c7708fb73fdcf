/*
 * Holds one stored Deep Scan report record and rejects any instance whose fields break its rules,
 * so a constructed value is always consistent. The init block checks identifiers, text bounds, the
 * analysis range and timestamp ordering, then checks which fields each ReportStatus allows. Each
 * failed `require` throws IllegalArgumentException, so invalid data never becomes an object.
 * toSummary projects the record into an AnalysisReportSummary without the heavy payload.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.billing.AnalysisReportType

import java.time.Instant

data class AnalysisReport(
    val id: String,
    val reportType: AnalysisReportType,
    val status: ReportStatus,
    val entitlementId: String,
    val createdAt: Instant,
    val startedAt: Instant?,
    val completedAt: Instant?,
    val analysisStart: Instant,
    val analysisEnd: Instant,
    val inputEntryCount: Int,
    val inputFingerprint: String,
    val analysisVersion: String,
    val discoveryVersion: String,
    val geminiModel: String?,
    val summary: String?,
    val contentSchemaVersion: String,
    val content: DeepScanReportContent?,
    val classification: DeepScanClassificationSet?,
    val failure: DeepScanFailure?,
    val attemptCount: Int,
    val updatedAt: Instant,
) {
    /**
     * Field-level checks run before the status check, so the status check can rely on well-ordered
     * timestamps.
     */
    init {
        requireCanonicalUuid(id)
        requireCanonicalUuid(entitlementId)
        require(reportType == AnalysisReportType.DEEP_SCAN) { "Only Deep Scan reports are supported" }
        // Equal start and end are accepted; only an end strictly before the start fails.
        require(!analysisEnd.isBefore(analysisStart)) { "Analysis range must be monotonic" }
        require(inputEntryCount >= 0) { "Input entry count must not be negative" }
        inputFingerprint.requireBoundedText("Input fingerprint", 256)
        analysisVersion.requireBoundedText("Analysis version", 160)
        discoveryVersion.requireBoundedText("Discovery version", 160)
        // Only this exact schema string passes, so content of any other schema cannot be loaded
        // into this type.
        require(contentSchemaVersion == "deep_scan_report_v1") { "Unsupported report content schema" }
        geminiModel?.requireBoundedText("Gemini model", 160)
        summary?.requireBoundedText("Stored report summary", 2_000)
        require(attemptCount >= 0) { "Attempt count must not be negative" }
        require(!updatedAt.isBefore(createdAt)) { "Updated time must not precede creation" }
        if (startedAt != null) {
            // startedAt must fall between createdAt and updatedAt, inclusive at both ends.
            require(!startedAt.isBefore(createdAt) && !updatedAt.isBefore(startedAt)) { "Started time must be within the report lifetime" }
        }
        if (completedAt != null) {
            // With no startedAt, completedAt is compared against createdAt instead, e.g. created
            // 10:00 and completed 10:05 passes.
            require(!completedAt.isBefore(startedAt ?: createdAt) && !updatedAt.isBefore(completedAt)) { "Completed time must be within the report lifetime" }
        }
        validateStatusCombination()
    }

    /**
     * Copies every field except content and classification.
     */
    fun toSummary() = AnalysisReportSummary(
        id = id,
        reportType = reportType,
        status = status,
        entitlementId = entitlementId,
        createdAt = createdAt,
        startedAt = startedAt,
        completedAt = completedAt,
        analysisStart = analysisStart,
        analysisEnd = analysisEnd,
        inputEntryCount = inputEntryCount,
        inputFingerprint = inputFingerprint,
        analysisVersion = analysisVersion,
        discoveryVersion = discoveryVersion,
        geminiModel = geminiModel,
        summary = summary,
        contentSchemaVersion = contentSchemaVersion,
        failure = failure,
        attemptCount = attemptCount,
        updatedAt = updatedAt,
    )

    /**
     * The when has no else branch, so adding a ReportStatus value makes it fail to compile until
     * that status gets its own rules.
     */
    private fun validateStatusCombination() {
        when (status) {
            ReportStatus.QUEUED -> {
                require(startedAt == null && completedAt == null && attemptCount == 0)
                require(content == null && classification == null && summary == null && failure == null)
                require(geminiModel == null)
            }
            ReportStatus.RUNNING -> {
                require(startedAt != null && completedAt == null && attemptCount > 0)
                // Unlike QUEUED, RUNNING may already carry a classification and a geminiModel.
                require(content == null && summary == null && failure == null)
            }
            ReportStatus.FAILED_RETRYABLE -> {
                require(startedAt != null && completedAt == null && attemptCount > 0)
                require(content == null && summary == null && failure != null)
            }
            ReportStatus.COMPLETE -> {
                require(startedAt != null && completedAt != null && attemptCount > 0)
                // The stored summary must equal the content's own summary, so the two cannot drift
                // apart.
                require(content != null && summary == content.summary && failure == null)
            }
            ReportStatus.CANCELLED -> {
                // startedAt is null exactly when attemptCount is 0, e.g. a report cancelled before
                // any attempt has neither.
                require(startedAt == null == (attemptCount == 0)) { "Cancelled report start and attempt count must agree" }
                require(completedAt == null && content == null && summary == null && failure == null)
                require(classification == null && geminiModel == null)
            }
        }
    }
}
