/*
 * Turns a stored deep-scan report and the set of existing entry ids into screen state, and runs
 * the user actions on that report. uiState combines three sources: the report flow, the entry-id
 * flow, and a private presentation flow that holds the cancel dialog flag and any transient
 * message. Actions read uiState.value to check the current status before calling the injected
 * suspend lambdas. Their failures become messages in presentation, while navigation goes out once
 * through the effects channel. Bumping reloadGeneration rebuilds the whole combined flow, which is
 * the only way out of the error state.
 */
package com.meldelia.app.feature.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.deepscan.AnalysisReport
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.ownedImmutableList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Maps each cited entry id against the availability set: with ids [a, b] and Known({a}) the result
 * is Available(a), Unavailable(b), and Unknown availability makes both Unknown. Null content gives
 * an empty list.
 */
internal fun AnalysisReport.toPresentation(
    entryAvailability: SupportingEntryAvailability
): DeepScanReportPresentation {
    val supportingEntries = content?.allSupportingEntryIds.orEmpty()
        .map { entryId ->
            when (entryAvailability) {
                is SupportingEntryAvailability.Known ->
                    if (entryId in entryAvailability.entryIds) {
                        SupportingEntryState.Available(entryId)
                    } else {
                        SupportingEntryState.Unavailable(entryId)
                    }

                SupportingEntryAvailability.Unknown -> SupportingEntryState.Unknown(entryId)
            }
        }
        .ownedImmutableList()

    return DeepScanReportPresentation(
        id = id,
        status = status,
        createdAt = createdAt,
        analysisStart = analysisStart,
        analysisEnd = analysisEnd,
        inputEntryCount = inputEntryCount,
        attemptCount = attemptCount,
        modelStatus = reportModelStatus(),
        failure = failure,
        content = content,
        supportingEntries = supportingEntries,
        isSupportingEntryAvailabilityUnknown =
            entryAvailability == SupportingEntryAvailability.Unknown
    )
}

/**
 * COMPLETE depends on whether geminiModel was recorded, and the three unfinished statuses all
 * count as PENDING. The when has no else branch, so every ReportStatus value must be listed here.
 */
private fun AnalysisReport.reportModelStatus(): ReportModelStatus =
    when (status) {
        ReportStatus.COMPLETE -> if (geminiModel == null) {
            ReportModelStatus.LOCAL_ONLY
        } else {
            ReportModelStatus.GEMINI_ASSISTED
        }
        ReportStatus.CANCELLED -> ReportModelStatus.NOT_APPLICABLE
        ReportStatus.QUEUED,
        ReportStatus.RUNNING,
        ReportStatus.FAILED_RETRYABLE -> ReportModelStatus.PENDING
    }

internal class DeepScanReportViewModel(
    private val reportId: String,
    report: Flow<AnalysisReport?>,
    entryIds: Flow<Set<String>>,
    private val getEntry: suspend (String) -> SynchronicityEntry?,
    private val retryReport: suspend (String) -> Unit,
    private val cancelReport: suspend (String) -> Unit
) : ViewModel() {
    /**
     * UI-only state that outlives report updates, because it is combined into each emission rather
     * than derived from the report.
     */
    private val presentation = MutableStateFlow(ReportPresentationState())
    /**
     * Only its changes matter, since each new value makes transformLatest cancel the current
     * combine and subscribe to all sources again.
     */
    private val reloadGeneration = MutableStateFlow(0L)
    /**
     * Buffered, so a send from an action coroutine normally does not wait for the screen, and
     * receiveAsFlow hands each effect to a single collector.
     */
    private val effectChannel = Channel<DeepScanReportEffect>(Channel.BUFFERED)
    val effects = effectChannel.receiveAsFlow()
    val uiState: StateFlow<DeepScanReportUiState> = reloadGeneration
        .transformLatest {
            emitAll(
                combine(
                    report,
                    entryIds
                        .map { SupportingEntryAvailability.Known(it) as SupportingEntryAvailability }
                        .catch { error ->
                            if (error is CancellationException) throw error
                            // A failure reading entry ids degrades to Unknown instead of an error
                            // screen, and the report stays visible.
                            emit(SupportingEntryAvailability.Unknown)
                        },
                    presentation
                ) { currentReport, currentEntries, currentPresentation ->
                    if (currentReport == null) {
                        // A null report means it no longer exists, but the dialog flag and message
                        // are still carried through.
                        DeepScanReportUiState(
                            isLoading = false,
                            isNotFound = true,
                            showCancelConfirmation = currentPresentation.showCancelConfirmation,
                            message = currentPresentation.message
                        )
                    } else {
                        DeepScanReportUiState(
                            report = currentReport.toPresentation(currentEntries),
                            isLoading = false,
                            showCancelConfirmation = currentPresentation.showCancelConfirmation,
                            message = currentPresentation.message
                        )
                    }
                }.catch { error ->
                    if (error is CancellationException) throw error
                    // After this emission the inner flow completes, so hasError stays until
                    // reload() is called.
                    emit(DeepScanReportUiState(isLoading = false, hasError = true))
                }
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(SUBSCRIPTION_TIMEOUT_MILLIS), DeepScanReportUiState())

    fun reload() {
        // The counter's value is unused, because incrementing it only triggers a fresh collection.
        reloadGeneration.update { it + 1 }
    }

    fun retry() {
        // Acts only on a loaded report in FAILED_RETRYABLE status. Coroutine cancellation is
        // rethrown, and any other failure shows RETRY_FAILED.
        val report = uiState.value.report ?: return
        if (report.status != ReportStatus.FAILED_RETRYABLE) return
        viewModelScope.launch {
            try {
                retryReport(reportId)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                presentation.value = presentation.value.copy(
                    message = DeepScanReportMessage.RETRY_FAILED
                )
            }
        }
    }

    fun requestCancel() {
        val status = uiState.value.report?.status ?: return
        // Cancelling is offered only for QUEUED or FAILED_RETRYABLE, and any old message is
        // cleared so it does not show next to the dialog.
        if (status != ReportStatus.QUEUED && status != ReportStatus.FAILED_RETRYABLE) return
        presentation.value = presentation.value.copy(showCancelConfirmation = true, message = null)
    }

    fun dismissCancel() {
        presentation.value = presentation.value.copy(showCancelConfirmation = false)
    }

    fun confirmCancel() {
        // The status is checked again because the report may have changed while the dialog was
        // open, and a report that is gone or no longer cancellable just closes the dialog.
        val status = uiState.value.report?.status ?: run {
            dismissCancel()
            return
        }
        if (status != ReportStatus.QUEUED && status != ReportStatus.FAILED_RETRYABLE) {
            dismissCancel()
            return
        }
        // The dialog closes before the call, so a slow cancel does not leave it on screen.
        presentation.value = presentation.value.copy(showCancelConfirmation = false)
        viewModelScope.launch {
            try {
                cancelReport(reportId)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                presentation.value = presentation.value.copy(
                    message = DeepScanReportMessage.CANCEL_FAILED
                )
            }
        }
    }

    fun openSupportingEntry(entryId: String) {
        // singleOrNull gives null when the id matches zero entries or more than one, and either
        // case does nothing.
        val state = uiState.value.report
            ?.supportingEntries
            ?.singleOrNull { it.entryId == entryId }
        if (state !is SupportingEntryState.Available) return
        viewModelScope.launch {
            val loadedEntry = try {
                getEntry(entryId)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                null
            }
            // A missing entry and a failed lookup both show ENTRY_UNAVAILABLE. Otherwise the
            // screen is told to open the loaded entry's id.
            if (loadedEntry == null) {
                presentation.value = presentation.value.copy(
                    message = DeepScanReportMessage.ENTRY_UNAVAILABLE
                )
            } else {
                effectChannel.send(DeepScanReportEffect.OpenEntry(loadedEntry.id))
            }
        }
    }

    fun clearMessage() {
        presentation.value = presentation.value.copy(message = null)
    }

    private companion object {
        /**
         * Lets the upstream survive brief gaps such as configuration changes without a reload.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}
