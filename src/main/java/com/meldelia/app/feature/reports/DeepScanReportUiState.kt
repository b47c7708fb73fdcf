/*
 * Screen state for one report, where a default-constructed instance (no report yet) counts as
 * loading.
 */
package com.meldelia.app.feature.reports

internal data class DeepScanReportUiState(
    val report: DeepScanReportPresentation? = null,
    val isLoading: Boolean = report == null,
    val isNotFound: Boolean = false,
    val hasError: Boolean = false,
    val showCancelConfirmation: Boolean = false,
    val message: DeepScanReportMessage? = null
)
