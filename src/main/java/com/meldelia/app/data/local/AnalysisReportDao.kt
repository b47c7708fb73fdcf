/*
 * Room access for analysis reports, built as a small state machine on the status_key column.
 * Readers observe either the full list, one report by id, or the newest report that is not in a
 * terminal state. Every state change is a conditional UPDATE that fires only when the row's
 * current status is the caller's expected one. The returned Int is the number of rows changed, so
 * 0 tells the caller that the report is missing or has already moved on, and nothing was written.
 */
package com.meldelia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.meldelia.app.data.local.entity.AnalysisReportEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface AnalysisReportDao {
    /**
     * Newest reports first. report_id fixes the order of reports created in the same millisecond.
     */
    @Query("SELECT * FROM analysis_reports ORDER BY created_at_epoch_ms DESC, report_id ASC")
    fun observeReports(): Flow<List<AnalysisReportEntity>>

    /**
     * IS NOT is null-safe in SQLite, so a row whose status_key is NULL counts as nonterminal here
     * too. Only 'completed' and 'cancelled' are treated as terminal, and LIMIT 1 keeps only the
     * most recently created match.
     */
    @Query(
        """
        SELECT * FROM analysis_reports
        WHERE status_key IS NOT 'completed' AND status_key IS NOT 'cancelled'
        ORDER BY created_at_epoch_ms DESC
        LIMIT 1
        """,
    )
    fun observeNonterminalReport(): Flow<AnalysisReportEntity?>

    /**
     * Emits null while no report with this id exists, and again if the row is deleted.
     */
    @Query("SELECT * FROM analysis_reports WHERE report_id = :reportId")
    fun observeReport(reportId: String): Flow<AnalysisReportEntity?>

    @Query(
        """
        SELECT * FROM analysis_reports
        WHERE status_key IS NOT 'completed' AND status_key IS NOT 'cancelled'
        ORDER BY created_at_epoch_ms DESC
        LIMIT 1
        """,
    )
    suspend fun getNonterminalReport(): AnalysisReportEntity?

    @Query("SELECT * FROM analysis_reports WHERE report_id = :reportId")
    suspend fun getReport(reportId: String): AnalysisReportEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertReport(report: AnalysisReportEntity)

    /**
     * COALESCE keeps the first recorded start time. A report that leaves failed_retryable and runs
     * again keeps its original started_at_epoch_ms, because only a NULL value is filled in.
     */
    @Query(
        """
        UPDATE analysis_reports
        SET status_key = 'running',
            started_at_epoch_ms = COALESCE(started_at_epoch_ms, :startedAtEpochMs),
            failure_key = NULL,
            requires_baseline = 0,
            updated_at_epoch_ms = :updatedAtEpochMs
        WHERE report_id = :reportId
          AND status_key IN (:expectedStatusKeys)
        """,
    )
    suspend fun markRunning(
        reportId: String,
        expectedStatusKeys: List<String>,
        startedAtEpochMs: Long,
        updatedAtEpochMs: Long,
    ): Int

    /**
     * Moves a report into awaiting_baseline and sets requires_baseline to 1. rebaseline and
     * markRunning are the queries that clear that flag again.
     */
    @Query(
        """
        UPDATE analysis_reports
        SET status_key = 'awaiting_baseline',
            provider_classification_json = :providerClassificationJson,
            gemini_model = :geminiModel,
            requires_baseline = 1,
            updated_at_epoch_ms = :updatedAtEpochMs
        WHERE report_id = :reportId
          AND status_key = :expectedStatusKey
        """,
    )
    suspend fun saveClassification(
        reportId: String,
        expectedStatusKey: String,
        providerClassificationJson: String,
        geminiModel: String?,
        updatedAtEpochMs: Long,
    ): Int

    /**
     * Replaces the input window, entry count and fingerprint, and puts the report back to running
     * in the same statement, so the new baseline and the status change are never seen apart.
     */
    @Query(
        """
        UPDATE analysis_reports
        SET analysis_start_epoch_ms = :analysisStartEpochMs,
            analysis_end_epoch_ms = :analysisEndEpochMs,
            input_entry_count = :inputEntryCount,
            input_fingerprint = :inputFingerprint,
            status_key = 'running',
            requires_baseline = 0,
            updated_at_epoch_ms = :updatedAtEpochMs
        WHERE report_id = :reportId
          AND status_key IN (:expectedStatusKeys)
        """,
    )
    suspend fun rebaseline(
        reportId: String,
        expectedStatusKeys: List<String>,
        analysisStartEpochMs: Long,
        analysisEndEpochMs: Long,
        inputEntryCount: Int,
        inputFingerprint: String,
        updatedAtEpochMs: Long,
    ): Int

    /**
     * Stores the failure reason but leaves the start time and input fields as they are. A later
     * markRunning can therefore resume the same report.
     */
    @Query(
        """
        UPDATE analysis_reports
        SET status_key = 'failed_retryable',
            failure_key = :failureKey,
            updated_at_epoch_ms = :updatedAtEpochMs
        WHERE report_id = :reportId
          AND status_key = :expectedStatusKey
        """,
    )
    suspend fun markFailedRetryable(
        reportId: String,
        expectedStatusKey: String,
        failureKey: String,
        updatedAtEpochMs: Long,
    ): Int

    /**
     * Clears failure_key, so a report that once failed and then succeeded shows no leftover
     * failure reason.
     */
    @Query(
        """
        UPDATE analysis_reports
        SET status_key = 'completed',
            completed_at_epoch_ms = :completedAtEpochMs,
            gemini_model = :geminiModel,
            summary = :summary,
            structured_content_json = :structuredContentJson,
            failure_key = NULL,
            updated_at_epoch_ms = :updatedAtEpochMs
        WHERE report_id = :reportId
          AND status_key = :expectedStatusKey
        """,
    )
    suspend fun markComplete(
        reportId: String,
        expectedStatusKey: String,
        completedAtEpochMs: Long,
        geminiModel: String?,
        summary: String,
        structuredContentJson: String,
        updatedAtEpochMs: Long,
    ): Int

    @Query(
        """
        UPDATE analysis_reports
        SET status_key = 'cancelled',
            failure_key = NULL,
            updated_at_epoch_ms = :updatedAtEpochMs
        WHERE report_id = :reportId
          AND status_key IN (:expectedStatusKeys)
        """,
    )
    suspend fun markCancelled(
        reportId: String,
        expectedStatusKeys: List<String>,
        updatedAtEpochMs: Long,
    ): Int

    /**
     * Unlike the other updates, this one has no report_id filter. Every report currently in
     * expectedStatusKey becomes failed_retryable, and the return value counts all of them.
     */
    @Query(
        """
        UPDATE analysis_reports
        SET status_key = 'failed_retryable',
            failure_key = :failureKey,
            updated_at_epoch_ms = :updatedAtEpochMs
        WHERE status_key = :expectedStatusKey
        """,
    )
    suspend fun recoverInterruptedReports(
        expectedStatusKey: String,
        failureKey: String,
        updatedAtEpochMs: Long,
    ): Int
}
