/*
 * Renders one Material 3 alert dialog for either deep-scan case, choosing the title, confirm label
 * and body text from that case. Both buttons only forward to the caller's callbacks.
 */
package com.meldelia.app.feature.analysis

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors

@Composable
internal fun DeepScanConfirmationDialog(
    dialog: DeepScanDialog,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The safe casts leave exactly one of purchase and start non-null, because the sealed
    // interface has only these two cases.
    val purchase = dialog as? DeepScanDialog.Purchase
    val start = dialog as? DeepScanDialog.Start
    // A Start with a report id counts as a retry. A Purchase yields false here because start is
    // null.
    val isRetry = start?.reportId != null
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    stringResource(
                        when {
                            // Purchase is checked first, so Start(null) gets the start label and
                            // Start("x") gets the retry label.
                            purchase != null -> R.string.deep_scan_purchase_dialog_confirm
                            isRetry -> R.string.deep_scan_retry_dialog_confirm
                            else -> R.string.deep_scan_start_dialog_confirm
                        },
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.deep_scan_dialog_cancel))
            }
        },
        title = {
            Text(
                stringResource(
                    when {
                        purchase != null -> R.string.deep_scan_purchase_dialog_title
                        isRetry -> R.string.deep_scan_retry_dialog_title
                        else -> R.string.deep_scan_start_dialog_title
                    },
                ),
            )
        },
        text = {
            Text(
                if (purchase != null) {
                    // The formatted price is passed as a format argument into the body string.
                    stringResource(R.string.deep_scan_purchase_dialog_body, purchase.formattedPrice)
                } else {
                    // Start and retry share this body, so only their title and confirm label
                    // differ.
                    stringResource(R.string.deep_scan_start_dialog_body)
                },
            )
        },
        containerColor = MeldeliaColors.surfaceRaised,
        titleContentColor = MeldeliaColors.textPrimary,
        textContentColor = MeldeliaColors.textSecondary,
    )
}
