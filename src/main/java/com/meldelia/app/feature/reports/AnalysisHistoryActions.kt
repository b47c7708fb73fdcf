/*
 * Groups the analysis history screen's callbacks into one value; three take a String and four take
 * nothing.
 */
package com.meldelia.app.feature.reports

data class AnalysisHistoryActions(
    val onBack: () -> Unit,
    val onOpenReport: (String) -> Unit,
    val onRetry: (String) -> Unit,
    val onCancelRequest: (String) -> Unit,
    val onCancelConfirm: () -> Unit,
    val onCancelDismiss: () -> Unit,
    val onRetryLoad: () -> Unit,
)
