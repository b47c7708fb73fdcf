/*
 * Callbacks for a deep-scan report view, including three cancel-dialog steps and opening entries
 * by id.
 */
package com.meldelia.app.feature.reports

data class DeepScanReportActions(
    val onBack: () -> Unit,
    val onReload: () -> Unit,
    val onRetry: () -> Unit,
    val onCancelRequest: () -> Unit,
    val onCancelConfirm: () -> Unit,
    val onCancelDismiss: () -> Unit,
    val onOpenSupportingEntry: (String) -> Unit,
)
