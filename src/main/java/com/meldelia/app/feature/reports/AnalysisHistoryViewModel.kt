/*
 * Turns a stream of report summaries into history screen state and handles open, retry and cancel
 * actions. The list is filtered to deep-scan reports, mapped to rows, and combined with a separate
 * presentation flow holding the cancel dialog and message, so overlay changes never restart report
 * collection. Actions look up rows in the latest emitted state, so they do nothing before content
 * loads. Navigation goes out once through a buffered channel exposed as effects.
 */
package com.meldelia.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.billing.AnalysisReportType
import com.meldelia.app.core.model.ownedImmutableList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Copies each summary field one for one into a screen row.
 */
internal fun AnalysisReportSummary.toHistoryRow(): AnalysisHistoryReportRow = AnalysisHistoryReportRow(
    id = id,
    reportType = reportType,
    status = status,
    createdAt = createdAt,
    completedAt = completedAt,
    summary = summary,
    attemptCount = attemptCount,
)

class AnalysisHistoryViewModel(
    reports: Flow<List<AnalysisReportSummary>>,
    private val retryReport: suspend (String) -> Unit,
    private val cancelReport: suspend (String) -> Unit,
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
) : ViewModel() {
    // Dialog and message overlay, kept apart from the report list so that changing it only re-runs
    // the combine step.
    private val presentation = MutableStateFlow(HistoryPresentation())
    // A counter that exists only to change value; each increment makes transformLatest cancel the
    // running report collection and start a new one.
    private val reloadGeneration = MutableStateFlow(0L)
    // Buffered so trySend can queue effects while no collector is active, up to the buffer size;
    // receiveAsFlow delivers each effect to one collector.
    private val effectChannel = Channel<AnalysisHistoryEffect>(Channel.BUFFERED)

    val effects: Flow<AnalysisHistoryEffect> = effectChannel.receiveAsFlow()

    // Each reload restarts collection of the report list, merged with the dialog/message overlay.
    val uiState: StateFlow<AnalysisHistoryUiState> = combine(
        reloadGeneration.transformLatest {
            // Each restart emits Loading first, then one Content per list; an upstream failure
            // other than cancellation becomes Error and ends that run until reload is called.
            emitAll(
                reports.map { summaries ->
                    AnalysisHistoryUiState.Content(
                        ownedImmutableList(
                            summaries
                                .asSequence()
                                .filter { it.reportType == AnalysisReportType.DEEP_SCAN }
                                .map { it.toHistoryRow() }
                                .toList(),
                        ),
                    )
                }.map<AnalysisHistoryUiState.Content, AnalysisHistoryUiState> { it }
                    .onStart {
                        emit(AnalysisHistoryUiState.Loading)
                    }.catch { error ->
                        if (error is CancellationException) throw error
                        emit(AnalysisHistoryUiState.Error)
                    },
            )
        },
        presentation,
    ) { content, overlay ->
        when (content) {
            // Error and Loading ignore the overlay, so a pending dialog or message stays in
            // presentation and reappears once Content arrives.
            AnalysisHistoryUiState.Error -> AnalysisHistoryUiState.Error
            AnalysisHistoryUiState.Loading -> AnalysisHistoryUiState.Loading
            is AnalysisHistoryUiState.Content -> content.copy(
                cancelConfirmation = overlay.cancelConfirmation,
                message = overlay.message,
            )
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
        initialValue = AnalysisHistoryUiState.Loading,
    )

    fun reload() {
        reloadGeneration.update { generation -> generation + 1 }
    }

    // Ignores ids not in the current list, including every call made while Loading or Error is
    // shown.
    fun openReport(reportId: String) {
        if (currentRow(reportId) != null) {
            effectChannel.trySend(AnalysisHistoryEffect.OpenReport(reportId))
        }
    }

    // Only FAILED_RETRYABLE rows are retried; success opens the report, and any other failure sets
    // RETRY_FAILED while keeping an open cancel dialog.
    fun retry(reportId: String) {
        val row = currentRow(reportId) ?: return
        if (row.status != ReportStatus.FAILED_RETRYABLE) return
        viewModelScope.launch {
            try {
                retryReport(reportId)
                effectChannel.send(AnalysisHistoryEffect.OpenReport(reportId))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                presentation.value = presentation.value.copy(
                    message = AnalysisHistoryMessage.RETRY_FAILED,
                )
            }
        }
    }

    fun requestCancel(reportId: String) {
        val row = currentRow(reportId) ?: return
        if (row.status != ReportStatus.QUEUED && row.status != ReportStatus.FAILED_RETRYABLE) return
        // Replaces the whole overlay, so a pending message is cleared when the dialog opens.
        presentation.value = HistoryPresentation(cancelConfirmation = CancelReportConfirmation(reportId))
    }

    fun dismissCancel() {
        presentation.value = presentation.value.copy(cancelConfirmation = null)
    }

    // The status is checked again because the list may have changed while the dialog was open; a
    // stale request just closes the dialog.
    fun confirmCancel() {
        val reportId = presentation.value.cancelConfirmation?.reportId ?: return
        val row = currentRow(reportId)
        if (row == null || (row.status != ReportStatus.QUEUED && row.status != ReportStatus.FAILED_RETRYABLE)) {
            dismissCancel()
            return
        }
        // Closing the dialog before launching means a second confirm finds no pending id and
        // returns early.
        presentation.value = presentation.value.copy(cancelConfirmation = null)
        viewModelScope.launch {
            try {
                cancelReport(reportId)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                presentation.value = presentation.value.copy(
                    message = AnalysisHistoryMessage.CANCEL_FAILED,
                )
            }
        }
    }

    fun clearMessage() {
        presentation.value = presentation.value.copy(message = null)
    }

    // uiState.value keeps its last value while nobody collects, so it can be stale; singleOrNull
    // also gives null when an id appears twice.
    private fun currentRow(reportId: String): AnalysisHistoryReportRow? {
        val content = uiState.value as? AnalysisHistoryUiState.Content ?: return null
        return content.reports.singleOrNull { it.id == reportId }
    }

    private companion object {
        /**
         * Milliseconds the report collection keeps running after the last uiState subscriber
         * leaves.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}
