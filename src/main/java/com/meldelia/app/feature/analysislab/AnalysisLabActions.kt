/*
 * Bundles the Analysis Lab screen's user-event callbacks into one value so the UI receives them
 * together.
 */
package com.meldelia.app.feature.analysislab

data class AnalysisLabActions(
    val onBack: () -> Unit,
    val onDeepScanAction: () -> Unit,
    val onRetry: () -> Unit,
    val onDialogConfirm: () -> Unit,
    val onDialogDismiss: () -> Unit,
    val onMessageDismiss: () -> Unit,
)
