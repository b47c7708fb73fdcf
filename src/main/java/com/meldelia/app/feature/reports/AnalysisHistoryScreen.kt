/*
 * Draws the analysis report history from an AnalysisHistoryUiState that is either loading, an
 * error or content, and reports taps through the AnalysisHistoryActions callbacks. The screen
 * keeps no state of its own, so anything that changes on screen, including closing the cancel
 * dialog, depends on the state owner sending a new state. Content is either an empty placeholder
 * or a lazy list of report cards, with an optional error message after the last card. Each card's
 * buttons pass the report id to the actions. Private helpers turn a ReportStatus into its label,
 * card accent and text colour.
 */
package com.meldelia.app.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.meldelia.app.R
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.screenPaddingFor
import com.meldelia.app.core.designsystem.theme.windowWidthClass
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

@Composable
fun AnalysisHistoryScreen(
    state: AnalysisHistoryUiState,
    actions: AnalysisHistoryActions,
    modifier: Modifier = Modifier
) {
    // Read once here and used for the header-area padding, the content width cap and the list
    // spacing.
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.analysis_history_title),
            subtitle = stringResource(R.string.analysis_history_subtitle),
            onBack = actions.onBack
        )
        // weight(1f) gives this box the height left below the header. BoxWithConstraints supplies
        // maxWidth, the width this box actually has, so the width class and horizontal padding
        // follow the box and not the whole window.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val widthClass = windowWidthClass(dimensions, maxWidth)
            val screenPadding = screenPaddingFor(dimensions, widthClass)

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding),
                contentAlignment = Alignment.TopCenter
            ) {
                // The width cap holds content to homeTimelineMaxWidth. On wider screens the outer
                // box's TopCenter alignment centres it. The test tag marks the same node whichever
                // state is shown.
                Box(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxSize()
                        .testTag("analysis_history_content"),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // Loading and Error match by equality as single objects, while Content matches
                    // by type because it carries the reports, message and cancel confirmation.
                    when (state) {
                        AnalysisHistoryUiState.Loading -> LoadingState(
                            message = stringResource(R.string.analysis_history_loading),
                            modifier = Modifier.padding(vertical = dimensions.compactScreenPadding)
                        )

                        // This retry calls onRetryLoad, which reloads the whole history. It is
                        // separate from the per-report onRetry on the cards.
                        AnalysisHistoryUiState.Error -> ErrorState(
                            icon = ImageVector.vectorResource(R.drawable.ic_warning),
                            title = stringResource(R.string.analysis_history_error_title),
                            body = stringResource(R.string.analysis_history_error_body),
                            actionLabel = stringResource(R.string.retry),
                            onAction = actions.onRetryLoad,
                            modifier = Modifier.padding(vertical = dimensions.compactScreenPadding)
                        )

                        is AnalysisHistoryUiState.Content -> {
                            // With no reports the list is replaced by EmptyState. The message is
                            // added only as a list item, so it does not appear in this branch. The
                            // cancel dialog below still can.
                            if (state.reports.isEmpty()) {
                                EmptyState(
                                    icon = ImageVector.vectorResource(R.drawable.ic_insights),
                                    title = stringResource(R.string.analysis_history_empty_title),
                                    body = stringResource(R.string.analysis_history_empty_body),
                                    modifier = Modifier.padding(vertical = dimensions.compactScreenPadding)
                                )
                            } else {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(
                                        horizontal = 0.dp,
                                        vertical = dimensions.compactScreenPadding
                                    ),
                                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)
                                ) {
                                    // Keying by id keeps each card's composition attached to its
                                    // report when rows are added, removed or reordered. Ids must
                                    // be unique in the list, because lazy lists reject duplicate
                                    // keys.
                                    items(state.reports, key = { it.id }) { report ->
                                        AnalysisHistoryReportCard(report, actions)
                                    }
                                    // The message goes after every card, so on a long list it may
                                    // sit below the visible area. The polite live region lets
                                    // accessibility services announce it when it appears without
                                    // cutting off current speech.
                                    state.message?.let { message ->
                                        item(key = "history-message") {
                                            Text(
                                                text = stringResource(messageLabelRes(message)),
                                                style = MeldeliaTextStyles.supportingBody,
                                                color = MeldeliaColors.error,
                                                modifier = Modifier.semantics {
                                                    liveRegion = LiveRegionMode.Polite
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                            // The confirmation value itself is never read here, and onConfirm
                            // takes no id. The state owner must therefore remember which report is
                            // being cancelled. A tap outside the dialog or the back action also
                            // goes to onCancelDismiss.
                            state.cancelConfirmation?.let {
                                CancelReportDialog(
                                    onConfirm = actions.onCancelConfirm,
                                    onDismiss = actions.onCancelDismiss
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one report as a card. Its accent and status text colour both come from the report's
 * status.
 */
@Composable
private fun AnalysisHistoryReportCard(
    report: AnalysisHistoryReportRow,
    actions: AnalysisHistoryActions
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(
        modifier = Modifier.fillMaxWidth(),
        accent = accent(report.status)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = stringResource(R.string.deep_scan_product_name),
                style = MeldeliaTextStyles.cardTitle,
                color = MeldeliaColors.textPrimary
            )
            Text(
                text = stringResource(statusLabelRes(report.status)),
                style = MeldeliaTextStyles.label,
                color = statusColor(report.status)
            )
            Text(
                text = stringResource(
                    R.string.analysis_history_created,
                    localizedDate(report.createdAt)
                ),
                style = MeldeliaTextStyles.caption,
                color = MeldeliaColors.textMuted
            )
            // A null summary leaves this row out entirely. spacedBy only puts gaps between
            // children that exist, so no empty gap remains.
            report.summary?.let { summary ->
                Text(
                    text = summary,
                    style = MeldeliaTextStyles.supportingBody,
                    color = MeldeliaColors.textSecondary
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                horizontalAlignment = Alignment.Start
            ) {
                // Only COMPLETE shows the "open report" label; every other status shows "view
                // details". Both call onOpenReport with the same id, so the handler decides what
                // to display.
                SecondaryButton(
                    text = stringResource(
                        if (report.status == ReportStatus.COMPLETE) {
                            R.string.analysis_history_open_report
                        } else {
                            R.string.analysis_history_view_details
                        }
                    ),
                    onClick = { actions.onOpenReport(report.id) },
                    fullWidth = true
                )
                // Buttons per status: QUEUED shows open and cancel. RUNNING shows open only.
                // FAILED_RETRYABLE shows open, retry and cancel. COMPLETE and CANCELLED show open
                // only.
                if (report.status == ReportStatus.FAILED_RETRYABLE) {
                    SecondaryButton(
                        text = stringResource(R.string.deep_scan_retry),
                        onClick = { actions.onRetry(report.id) },
                        fullWidth = true
                    )
                }
                if (
                    report.status == ReportStatus.QUEUED ||
                    report.status == ReportStatus.FAILED_RETRYABLE
                ) {
                    // This only requests cancellation. Nothing is cancelled until the state owner
                    // sets a cancel confirmation and the user confirms in CancelReportDialog.
                    SecondaryButton(
                        text = stringResource(R.string.analysis_report_cancel),
                        onClick = { actions.onCancelRequest(report.id) },
                        fullWidth = true
                    )
                }
            }
        }
    }
}

/**
 * Both buttons only forward to the given callbacks. The dialog stays on screen until the caller
 * stops composing it, for example by clearing cancelConfirmation.
 */
@Composable
fun CancelReportDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.analysis_report_cancel_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.analysis_report_cancel_keep))
            }
        },
        title = { Text(stringResource(R.string.analysis_report_cancel_title)) },
        text = { Text(stringResource(R.string.analysis_report_cancel_body)) },
        containerColor = MeldeliaColors.surfaceRaised,
        titleContentColor = MeldeliaColors.textPrimary,
        textContentColor = MeldeliaColors.textSecondary
    )
}

/**
 * These `when` expressions have no else branch. A new ReportStatus value therefore fails to
 * compile here, and in accent and statusColor, until it is mapped.
 */
private fun statusLabelRes(status: ReportStatus): Int = when (status) {
    ReportStatus.QUEUED -> R.string.analysis_report_status_queued
    ReportStatus.RUNNING -> R.string.analysis_report_status_running
    ReportStatus.FAILED_RETRYABLE -> R.string.analysis_report_status_retryable
    ReportStatus.COMPLETE -> R.string.analysis_report_status_complete
    ReportStatus.CANCELLED -> R.string.analysis_report_status_cancelled
}

/**
 * Chooses the accent passed to MeldeliaCard, with one distinct accent per status.
 */
private fun accent(status: ReportStatus): MeldeliaAccent = when (status) {
    ReportStatus.QUEUED -> MeldeliaAccent.Blue
    ReportStatus.RUNNING -> MeldeliaAccent.Violet
    ReportStatus.FAILED_RETRYABLE -> MeldeliaAccent.Amber
    ReportStatus.COMPLETE -> MeldeliaAccent.Teal
    ReportStatus.CANCELLED -> MeldeliaAccent.Rose
}

/**
 * RUNNING uses primaryLight rather than one of the functional colours. CANCELLED uses the muted
 * text colour, which keeps it visually quiet beside the coloured statuses.
 */
private fun statusColor(status: ReportStatus): Color = when (status) {
    ReportStatus.QUEUED -> MeldeliaColors.functionalBlue
    ReportStatus.RUNNING -> MeldeliaColors.primaryLight
    ReportStatus.FAILED_RETRYABLE -> MeldeliaColors.functionalAmber
    ReportStatus.COMPLETE -> MeldeliaColors.functionalTeal
    ReportStatus.CANCELLED -> MeldeliaColors.textMuted
}

/**
 * This is also exhaustive, so each AnalysisHistoryMessage value must have a string resource before
 * the code compiles.
 */
private fun messageLabelRes(message: AnalysisHistoryMessage): Int = when (message) {
    AnalysisHistoryMessage.RETRY_FAILED -> R.string.analysis_report_retry_failed
    AnalysisHistoryMessage.CANCEL_FAILED -> R.string.analysis_report_cancel_failed
}

/**
 * Formats only the date, in MEDIUM style, using the device's default locale and time zone at the
 * time of the call. Because the instant is converted to a local calendar day, 23:30 UTC appears as
 * the next day in a UTC+2 zone. A new formatter is built on every call.
 */
private fun localizedDate(instant: Instant): String = DateTimeFormatter
    .ofLocalizedDate(FormatStyle.MEDIUM)
    .withLocale(Locale.getDefault())
    .withZone(ZoneId.systemDefault())
    .format(instant)
