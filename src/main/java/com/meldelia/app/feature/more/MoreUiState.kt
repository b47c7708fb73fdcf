/*
 * Holds one transfer's progress, result, error or pending import confirmation; any non-null
 * progress counts as busy.
 */
package com.meldelia.app.feature.more

data class MoreUiState(
    val progress: MoreTransferProgress? = null,
    val result: MoreTransferResult? = null,
    val error: MoreTransferError? = null,
    val confirmation: ImportConfirmation? = null,
) {
    val isBusy: Boolean
        get() = progress != null
}
