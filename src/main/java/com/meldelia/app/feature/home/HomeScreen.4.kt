package com.meldelia.app.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.feature.analysis.DeepScanActionState

/**
 * Shows one control group per deep-scan state, followed by an optional dismissible message.
 */
@Composable
private fun DeepScanDiscoveryAction(
    action: DeepScanActionState,
    message: HomeDeepScanMessage?,
    onAction: () -> Unit,
    onMessageDismiss: () -> Unit
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
        when (action) {
            is DeepScanActionState.NeedsEntries -> {
                // The button is shown disabled so the blocked action stays visible with its
                // reason. The caption below explains what is still needed.
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_needs_entries),
                    onClick = onAction,
                    enabled = false,
                    fullWidth = true
                )
                // With no saved scans, the detail sentence would have no second part, so only the
                // remaining-entries phrase is shown.
                if (action.availableCount > 0) {
                    // Each plural passes its count twice: first to choose the plural form, then as
                    // the format argument. For example, remaining 3 selects the "other" form and
                    // fills in 3.
                    Text(
                        stringResource(
                            R.string.deep_scan_needs_entries_detail,
                            pluralStringResource(
                                R.plurals.deep_scan_more_entries,
                                action.remaining,
                                action.remaining
                            ),
                            pluralStringResource(
                                R.plurals.deep_scan_saved_scans,
                                action.availableCount,
                                action.availableCount
                            )
                        ),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.caption
                    )
                } else {
                    Text(
                        pluralStringResource(
                            R.plurals.deep_scan_more_entries,
                            action.remaining,
                            action.remaining
                        ),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.caption
                    )
                }
            }
            is DeepScanActionState.Buy -> SecondaryButton(
                text = stringResource(R.string.deep_scan_buy, action.formattedPrice),
                onClick = onAction,
                fullWidth = true
            )
            is DeepScanActionState.Available -> {
                Text(
                    pluralStringResource(R.plurals.deep_scan_available_count, action.count, action.count),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.caption
                )
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_run),
                    onClick = onAction,
                    fullWidth = true
                )
            }
            // Pending and Finalizing are singletons matched by value. Both keep the button
            // disabled while a purchase is unresolved.
            DeepScanActionState.Pending -> SecondaryButton(
                text = stringResource(R.string.deep_scan_purchase_pending),
                onClick = onAction,
                enabled = false,
                fullWidth = true
            )
            DeepScanActionState.Finalizing -> SecondaryButton(
                text = stringResource(R.string.deep_scan_purchase_finalizing),
                onClick = onAction,
                enabled = false,
                fullWidth = true
            )
            is DeepScanActionState.Running -> {
                DeepScanStateLabel(stringResource(R.string.deep_scan_running))
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_view_progress),
                    onClick = onAction,
                    fullWidth = true
                )
            }
            is DeepScanActionState.Retryable -> {
                DeepScanStateLabel(stringResource(R.string.deep_scan_interrupted))
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_retry),
                    onClick = onAction,
                    fullWidth = true
                )
            }
            is DeepScanActionState.Complete -> {
                // Title and summary arrive as ready text in the state, not as resource IDs.
                Text(
                    text = action.title,
                    color = MeldeliaColors.textPrimary,
                    style = MeldeliaTextStyles.cardTitle
                )
                Text(
                    text = action.summary,
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody
                )
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_view_report),
                    onClick = onAction,
                    fullWidth = true
                )
            }
            is DeepScanActionState.Unavailable -> SecondaryButton(
                text = stringResource(R.string.deep_scan_unavailable),
                onClick = onAction,
                enabled = false,
                fullWidth = true
            )
        }
        // The message renders below whatever the action state shows, so a notice and any action
        // can appear together. The polite live region lets screen readers announce a new message
        // without interrupting current speech.
        message?.let {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite },
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the text the width left after the dismiss button, so long
                // messages wrap instead of pushing the button out of the row.
                Text(
                    stringResource(it.stringResource()),
                    modifier = Modifier.weight(1f),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.caption
                )
                TextButton(onClick = onMessageDismiss) { Text(stringResource(R.string.done)) }
            }
        }
    }
}
