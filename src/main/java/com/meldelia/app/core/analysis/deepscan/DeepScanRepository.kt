/*
 * Declares the suspend and Flow contract for storing deep-scan reports. Three flows observe
 * reports, and getReport reads one report once. The remaining methods queue, classify, complete,
 * fail, cancel, rebaseline or recover reports, mostly by report ID.
 */
package com.meldelia.app.core.analysis.deepscan

import kotlinx.coroutines.flow.Flow

interface DeepScanRepository {
    fun observeReports(): Flow<List<AnalysisReportSummary>>
    fun observeReport(reportId: String): Flow<AnalysisReport?>
    fun observeNonterminalReport(): Flow<AnalysisReportSummary?>

    suspend fun getReport(reportId: String): AnalysisReport?

    suspend fun createQueuedReport(input: DeepScanReportInput): CreateReportResult

    suspend fun markRunning(reportId: String)

    suspend fun saveClassification(
        reportId: String,
        classification: DeepScanClassificationSet,
        modelVersion: String,
    )

    /**
     * The content arrives already validated, because DeepScanReportContent cannot be built without
     * passing its init checks.
     */
    suspend fun complete(reportId: String, content: DeepScanReportContent)

    suspend fun failRetryable(reportId: String, failure: DeepScanFailure)

    suspend fun cancel(reportId: String)

    suspend fun rebaseline(reportId: String, input: DeepScanReportInput)

    suspend fun recoverInterruptedReports(): Int
}
