/*
 * Read-only metadata for one analysis report, covering its type, status, timestamps, analysed time
 * window, input fingerprint, versions, optional model name, summary and failure, and attempt
 * count.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.billing.AnalysisReportType
import java.time.Instant

/**
 * The started, completed, model, summary and failure fields can be null; data class equality
 * compares every field, so summaries differing only in updatedAt are unequal.
 */
data class AnalysisReportSummary(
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
    val failure: DeepScanFailure?,
    val attemptCount: Int,
    val updatedAt: Instant
)
