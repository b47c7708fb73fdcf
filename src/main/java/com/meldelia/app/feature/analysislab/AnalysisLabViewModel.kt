/*
 * Builds the state of a deep-scan lab screen from four input flows and turns user actions into
 * dialogs, messages and one-shot effects. The four flows are combined into Content. Loading is
 * emitted when that flow starts and Error when it fails, and a retry counter restarts the whole
 * flow. A separate presentation flow, holding the open dialog and message, is laid over Content
 * only. Actions open a dialog or emit OpenReport, and confirming a dialog either launches a
 * purchase or starts or retries a scan in viewModelScope, writing the outcome message back into
 * presentation.
 */
package com.meldelia.app.feature.analysislab

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldelia.app.core.analysis.deepscan.AnalysisReportSummary
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.BillingLaunchResult
import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.data.deepscan.StartDeepScanResult
import com.meldelia.app.feature.analysis.DeepScanActionState
import com.meldelia.app.feature.analysis.DeepScanAvailabilityInputs
import com.meldelia.app.feature.analysis.DeepScanDialog
import com.meldelia.app.feature.analysis.resolveLabDeepScanAction

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.meldelia.app.core.billing.BillingConnectionState

class AnalysisLabViewModel(
    private val entryCount: Flow<Int>,
    private val billingCatalog: Flow<BillingCatalog>,
    private val entitlementSummary: Flow<EntitlementSummary>,
    private val nonterminalReports: Flow<AnalysisReportSummary?>,
    private val startDeepScan: suspend () -> StartDeepScanResult,
    private val retryDeepScan: suspend (String) -> Unit,
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS
) : ViewModel() {
    /**
     * Only changes to this counter matter, not its value: each increment makes flatMapLatest
     * cancel the running upstream combine and subscribe again, so an Error can give way to Loading
     * and then Content.
     */
    private val retryGeneration = MutableStateFlow(0L)
    /**
     * Dialog and message live outside the data flows, so they survive upstream restarts and
     * failures.
     */
    private val presentation = MutableStateFlow(AnalysisLabPresentation())
    /**
     * Effects are buffered. Calls to trySend from the non-suspending handlers drop an effect when
     * the buffer is full, and receiveAsFlow hands each effect to just one collector.
     */
    private val effectChannel = Channel<AnalysisLabEffect>(Channel.BUFFERED)

    val effects: Flow<AnalysisLabEffect> = effectChannel.receiveAsFlow()

    val uiState: StateFlow<AnalysisLabUiState> = combine(
        retryGeneration.flatMapLatest {
            combine(
                entryCount,
                billingCatalog,
                entitlementSummary,
                nonterminalReports
            ) { entries, catalog, entitlement, nonterminalReport ->
                val product = AnalysisProductCatalog.deepScan
                // Null unless billing is ready, the product is enabled and exactly one catalog
                // entry carries a non-blank price.
                val price = catalog.currentDeepScanPrice()
                val action = resolveLabDeepScanAction(
                    DeepScanAvailabilityInputs(
                        entries,
                        catalog,
                        entitlement,
                        nonterminalReport,
                        null
                    )
                )
                AnalysisLabUiState.Content(
                    product,
                    entries,
                    entitlement.available,
                    action,
                    price
                )
            }.map<AnalysisLabUiState.Content, AnalysisLabUiState> {
                // Widens Content to the sealed parent type so that onStart and catch below can
                // emit Loading and Error into the same flow.
                it
            }.onStart<AnalysisLabUiState> {
                emit(AnalysisLabUiState.Loading)
            }.catch { failure ->
                if (failure is CancellationException) throw failure
                // After Error the inner flow ends, so the state stays Error until retry bumps
                // retryGeneration.
                emit(AnalysisLabUiState.Error)
            }
        },
        presentation
    ) { content, currentPresentation ->
        if (content is AnalysisLabUiState.Content) {
            content.copy(
                dialog = currentPresentation.dialog,
                message = currentPresentation.message
            )
        } else {
            // Loading and Error ignore presentation, so a dialog or message set meanwhile stays
            // stored and appears once Content arrives.
            content
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
        initialValue = AnalysisLabUiState.Loading
    )

    fun retry() {
        retryGeneration.update { generation -> generation + 1L }
    }

    fun onDeepScanAction() {
        // Reads the current snapshot. Before any subscriber, or while Loading or Error, the action
        // is null and the tap does nothing.
        when (val action = (uiState.value as? AnalysisLabUiState.Content)?.action) {
            is DeepScanActionState.Buy ->
                updatePresentation(DeepScanDialog.Purchase(action.formattedPrice), null)

            is DeepScanActionState.Available ->
                updatePresentation(DeepScanDialog.Start(null), null)

            is DeepScanActionState.Retryable ->
                updatePresentation(DeepScanDialog.Start(action.reportId), null)

            is DeepScanActionState.Running ->
                effectChannel.trySend(AnalysisLabEffect.OpenReport(action.reportId))

            is DeepScanActionState.Complete ->
                effectChannel.trySend(AnalysisLabEffect.OpenReport(action.reportId))

            is DeepScanActionState.NeedsEntries,
            DeepScanActionState.Pending,
            DeepScanActionState.Finalizing,
            is DeepScanActionState.Unavailable,
            null -> Unit
        }
    }

    fun confirmDeepScanDialog() {
        when (val currentDialog = presentation.value.dialog) {
            is DeepScanDialog.Purchase -> {
                // updatePresentation clears the message along with the dialog before the purchase
                // effect is sent.
                updatePresentation(null, null)
                effectChannel.trySend(
                    AnalysisLabEffect.LaunchPurchase(
                        AnalysisProductCatalog.deepScan.productId
                    )
                )
            }
            is DeepScanDialog.Start -> {
                updatePresentation(null, null)
                // A null reportId comes from the Available action and starts a new scan, while a
                // reportId comes from Retryable.
                if (currentDialog.reportId == null) startNewDeepScan()
                else retryExistingDeepScan(currentDialog.reportId)
            }
            null -> Unit
        }
    }

    fun dismissDeepScanDialog() {
        // Only the dialog closes, and any message shown stays.
        presentation.update { current -> current.copy(dialog = null) }
    }

    fun onPurchaseLaunchResult(result: BillingLaunchResult) {
        val message = when (result) {
            // An accepted launch sets the message to null, clearing any earlier message.
            BillingLaunchResult.ACCEPTED -> null
            BillingLaunchResult.USER_CANCELLED ->
                AnalysisLabMessage.PURCHASE_CANCELLED
            BillingLaunchResult.ALREADY_OWNED ->
                AnalysisLabMessage.RECONCILING_ALREADY_OWNED
            BillingLaunchResult.UNAVAILABLE ->
                AnalysisLabMessage.PURCHASE_UNAVAILABLE
            BillingLaunchResult.FAILED ->
                AnalysisLabMessage.PURCHASE_FAILED
        }
        presentation.update { current -> current.copy(message = message) }
    }

    fun clearMessage() {
        presentation.update { current -> current.copy(message = null) }
    }

    private fun startNewDeepScan() {
        viewModelScope.launch {
            val message = try {
                // Unlike trySend in the handlers, send suspends when the buffer is full, so
                // OpenReport is not dropped.
                when (val result = startDeepScan()) {
                    is StartDeepScanResult.Started -> {
                        effectChannel.send(AnalysisLabEffect.OpenReport(result.reportId))
                        null
                    }
                    is StartDeepScanResult.ExistingReport -> {
                        effectChannel.send(AnalysisLabEffect.OpenReport(result.reportId))
                        null
                    }
                    is StartDeepScanResult.NeedsEntries ->
                        AnalysisLabMessage.NEEDS_ENTRIES
                    StartDeepScanResult.NoEntitlement ->
                        AnalysisLabMessage.NO_ENTITLEMENT
                }
            } catch (failure: CancellationException) {
                // On cancellation presentation is left untouched and no START_FAILED message is
                // set.
                throw failure
            } catch (_: Exception) {
                AnalysisLabMessage.START_FAILED
            }
            // A successful start writes null here, clearing any message set while the call was
            // running.
            presentation.update { current -> current.copy(message = message) }
        }
    }

    private fun retryExistingDeepScan(reportId: String) {
        viewModelScope.launch {
            val message = try {
                retryDeepScan(reportId)
                // The report opens only after retryDeepScan returns without throwing.
                effectChannel.send(AnalysisLabEffect.OpenReport(reportId))
                null
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                AnalysisLabMessage.RETRY_FAILED
            }
            presentation.update { current -> current.copy(message = message) }
        }
    }

    private fun updatePresentation(
        dialog: DeepScanDialog?,
        message: AnalysisLabMessage?
    ) {
        // Replaces dialog and message together, so each dialog-opening action also clears the
        // current message.
        presentation.value = AnalysisLabPresentation(
            dialog = dialog,
            message = message
        )
    }

    private companion object {
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}

/**
 * For example, with the product enabled and billing READY, a single matching entry priced at 2.99
 * gives that price. Two matching entries, no matching entry or a blank price all give null.
 */
fun BillingCatalog.currentDeepScanPrice(): String? {
    val deepScan = AnalysisProductCatalog.deepScan
    if (!deepScan.enabled || connectionState != BillingConnectionState.READY) return null
    return products
        .singleOrNull { it.productId == deepScan.productId }
        ?.formattedPrice
        ?.takeIf { it.isNotBlank() }
}
