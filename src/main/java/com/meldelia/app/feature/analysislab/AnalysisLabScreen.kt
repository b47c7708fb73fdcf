/*
 * Renders the analysis lab screen: a header with back navigation over a scrollable, width-capped
 * body that shows a loading indicator, an error with retry, or a card describing the deep scan,
 * depending on the UI state. Data comes in only through the state argument, and every user intent
 * goes out through the AnalysisLabActions callbacks. The only state kept here is the scroll
 * position. The card lists entry coverage, eligibility against a fixed threshold of 15 entries,
 * scan balance and price, then a single action control picked from DeepScanActionState and an
 * optional dismissible message. When Content carries a dialog, a confirmation dialog is emitted
 * after the main layout.
 */
package com.meldelia.app.feature.analysislab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.PrimaryGradientButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.screenPaddingFor
import com.meldelia.app.core.designsystem.theme.windowWidthClass
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState
import com.meldelia.app.feature.analysis.DeepScanActionState
import com.meldelia.app.feature.analysis.DeepScanConfirmationDialog

@Composable
fun AnalysisLabScreen(
    state: AnalysisLabUiState,
    actions: AnalysisLabActions,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.analysis_lab_title),
            onBack = actions.onBack,
            subtitle = stringResource(R.string.analysis_lab_subtitle),
        )

        // weight(1f) gives this box all the height left below the header, so only the body scrolls
        // while the header stays put; BoxWithConstraints is needed to read maxWidth for the width
        // class.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The width class picks the horizontal screen padding, so wider windows get larger
            // side margins than compact ones.
            val widthClass = dimensions.windowWidthClass(maxWidth)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = dimensions.screenPaddingFor(widthClass)),
                contentAlignment = Alignment.TopCenter,
            ) {
                // widthIn caps the content width on wide screens, and the outer box centres it.
                // Because padding comes after verticalScroll, the vertical padding sits inside the
                // scrolled content and scrolls with it instead of framing the viewport.
                Column(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = dimensions.compactScreenPadding)
                        .testTag("analysis_lab_content"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Loading and Error are matched by identity as single instances, while Content
                    // is matched by type because it carries data.
                    when (state) {
                        AnalysisLabUiState.Loading -> {
                            LoadingState(
                                message = stringResource(R.string.analysis_lab_loading),
                                accent = MeldeliaAccent.Violet,
                            )
                        }
                        AnalysisLabUiState.Error -> {
                            ErrorState(
                                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                                title = stringResource(R.string.analysis_lab_error_title),
                                body = stringResource(R.string.analysis_lab_error_body),
                                actionLabel = stringResource(R.string.retry),
                                onAction = actions.onRetry,
                            )
                        }
                        is AnalysisLabUiState.Content -> {
                            AnalysisLabDeepScanCard(
                                state = state,
                                onAction = actions.onDeepScanAction,
                                onMessageDismiss = actions.onMessageDismiss,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is read only from Content, so the loading and error states never show it. It is
    // emitted after the Column, outside the scrolling layout, and goes away once the state no
    // longer holds a dialog.
    val dialog = (state as? AnalysisLabUiState.Content)?.dialog
    if (dialog != null) {
        DeepScanConfirmationDialog(
            dialog = dialog,
            onConfirm = actions.onDialogConfirm,
            onDismiss = actions.onDialogDismiss,
        )
    }
}

/**
 * Builds the deep scan card from a Content snapshot. Its rows share the md spacing of the inner
 * Column, and the two callbacks are passed straight through to the action control and the message
 * row.
 */
@Composable
private fun AnalysisLabDeepScanCard(
    state: AnalysisLabUiState.Content,
    onAction: () -> Unit,
    onMessageDismiss: () -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(
        modifier = Modifier.fillMaxWidth(),
        accent = MeldeliaAccent.Violet,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            Text(
                text = stringResource(R.string.analysis_lab_deep_scan_title),
                modifier = Modifier.semantics { heading() },
                style = MeldeliaTextStyles.sectionTitle,
                color = MeldeliaColors.textPrimary,
            )
            Text(
                text = stringResource(R.string.analysis_lab_deep_scan_purpose),
                style = MeldeliaTextStyles.body,
                color = MeldeliaColors.textSecondary,
            )
            // The entry count fills the coverage format string directly, with no plural handling,
            // unlike the balance row below.
            LabDetail(
                label = stringResource(R.string.analysis_lab_coverage_label),
                value = stringResource(R.string.analysis_lab_coverage, state.entryCount),
            )
            LabDetail(
                label = stringResource(R.string.analysis_lab_eligibility_label),
                value = eligibilityText(state),
            )
            // The count is passed twice, once to choose the plural form and once as the format
            // argument; for example, 1 selects the singular form and inserts "1".
            LabDetail(
                label = stringResource(R.string.analysis_lab_balance_label),
                value = pluralStringResource(
                    R.plurals.deep_scan_available_count,
                    state.availableScanCount,
                    state.availableScanCount,
                ),
            )
            // A null formattedPrice falls back to a fixed "unavailable" string, so the row is
            // always shown.
            LabDetail(
                label = stringResource(R.string.analysis_lab_price_label),
                value = state.formattedPrice ?: stringResource(R.string.analysis_lab_price_unavailable),
            )
            AnalysisLabAction(
                action = state.action,
                onAction = onAction,
            )
            // The message row appears only while a message is set. The polite live region makes
            // accessibility services announce new text without cutting off current speech.
            state.message?.let { message ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The outer stringResource resolves the resource id returned by the
                    // AnalysisLabMessage extension defined at the end of the file. weight(1f) lets
                    // the text wrap within the remaining width so the dismiss button keeps its
                    // size.
                    Text(
                        text = stringResource(message.stringResource()),
                        modifier = Modifier.weight(1f),
                        style = MeldeliaTextStyles.caption,
                        color = MeldeliaColors.textSecondary,
                    )
                    // The minimum size keeps the dismiss button at the design system's
                    // touch-target size even though a text button's label is short.
                    TextButton(
                        onClick = onMessageDismiss,
                        modifier = Modifier
                            .defaultMinSize(
                                minWidth = dimensions.minimumTouchTarget,
                                minHeight = dimensions.minimumTouchTarget,
                            )
                            .semantics { role = Role.Button },
                    ) {
                        Text(stringResource(R.string.dismiss_message))
                    }
                }
            }
        }
    }
}

/**
 * Stacks a label above its value with xs spacing; the card uses it for all four detail rows.
 */
@Composable
private fun LabDetail(label: String, value: String) {
    val spacing = LocalMeldeliaDimensions.current.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
        Text(
            text = label,
            style = MeldeliaTextStyles.label,
            color = MeldeliaColors.textPrimary,
        )
        Text(
            text = value,
            style = MeldeliaTextStyles.supportingBody,
            color = MeldeliaColors.textSecondary,
        )
    }
}

// A deep scan needs at least 15 entries; otherwise the remaining count is shown.
@Composable
private fun eligibilityText(state: AnalysisLabUiState.Content): String =
    if (state.entryCount >= 15) {
        stringResource(R.string.analysis_lab_eligible)
    } else {
        // For example, with 9 entries, remaining is 6. The plural form is chosen for 6, and that
        // phrase is inserted as the argument of the ineligible string.
        val remaining = 15 - state.entryCount
        stringResource(
            R.string.analysis_lab_ineligible,
            pluralStringResource(R.plurals.deep_scan_more_entries, remaining, remaining),
        )
    }

/**
 * Maps each action state to its control. Every button calls the same onAction, so the caller must
 * decide what a click means for the current state. NeedsEntries, Pending, Finalizing and
 * Unavailable render disabled buttons that cannot fire it.
 */
@Composable
private fun AnalysisLabAction(
    action: DeepScanActionState,
    onAction: () -> Unit,
) {
    when (action) {
        is DeepScanActionState.NeedsEntries -> PrimaryGradientButton(
            text = stringResource(R.string.deep_scan_needs_entries),
            onClick = onAction,
            enabled = false,
        )
        is DeepScanActionState.Buy -> {
            // The description is resolved here because stringResource is composable and cannot be
            // called inside the non-composable semantics block below. It gives screen readers a
            // fuller purchase label that includes the price.
            val actionDescription = stringResource(
                R.string.analysis_lab_purchase_action_description,
                action.formattedPrice,
            )
            PrimaryGradientButton(
                text = stringResource(R.string.deep_scan_buy, action.formattedPrice),
                onClick = onAction,
                modifier = Modifier.semantics { contentDescription = actionDescription },
            )
        }
        is DeepScanActionState.Available -> PrimaryGradientButton(
            text = stringResource(R.string.deep_scan_run),
            onClick = onAction,
        )
        DeepScanActionState.Pending -> PrimaryGradientButton(
            text = stringResource(R.string.deep_scan_purchase_pending),
            onClick = onAction,
            enabled = false,
        )
        DeepScanActionState.Finalizing -> PrimaryGradientButton(
            text = stringResource(R.string.deep_scan_purchase_finalizing),
            onClick = onAction,
            enabled = false,
        )
        is DeepScanActionState.Running -> {
            // Running and Retryable each emit two children into the card's Column, so the status
            // text and its button are separated by the same md spacing as the other rows.
            Text(
                text = stringResource(R.string.deep_scan_running),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textPrimary,
            )
            PrimaryGradientButton(
                text = stringResource(R.string.deep_scan_view_progress),
                onClick = onAction,
            )
        }
        is DeepScanActionState.Retryable -> {
            Text(
                text = stringResource(R.string.deep_scan_interrupted),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textPrimary,
            )
            PrimaryGradientButton(
                text = stringResource(R.string.deep_scan_retry),
                onClick = onAction,
            )
        }
        is DeepScanActionState.Complete -> PrimaryGradientButton(
            text = stringResource(R.string.deep_scan_view_report),
            onClick = onAction,
        )
        is DeepScanActionState.Unavailable -> PrimaryGradientButton(
            text = stringResource(R.string.deep_scan_unavailable),
            onClick = onAction,
            enabled = false,
        )
    }
}

/**
 * Returns a string resource id, not text; the caller resolves it inside composition. The when
 * expression has no else branch, so adding a message value without a mapping here stops the code
 * from compiling.
 */
private fun AnalysisLabMessage.stringResource(): Int = when (this) {
    AnalysisLabMessage.PURCHASE_CANCELLED -> R.string.deep_scan_purchase_cancelled
    AnalysisLabMessage.PURCHASE_UNAVAILABLE -> R.string.deep_scan_purchase_unavailable
    AnalysisLabMessage.PURCHASE_FAILED -> R.string.deep_scan_purchase_failed
    AnalysisLabMessage.RECONCILING_ALREADY_OWNED -> R.string.deep_scan_purchase_reconciling
    AnalysisLabMessage.NEEDS_ENTRIES -> R.string.deep_scan_start_needs_entries
    AnalysisLabMessage.NO_ENTITLEMENT -> R.string.deep_scan_start_no_entitlement
    AnalysisLabMessage.START_FAILED -> R.string.deep_scan_start_failed
    AnalysisLabMessage.RETRY_FAILED -> R.string.deep_scan_retry_failed
}
