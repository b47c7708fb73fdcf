/*
 * Report UI state: cancel confirmation hidden and no message unless set.
 */
package com.meldelia.app.feature.reports

internal data class ReportPresentationState(
    val showCancelConfirmation: Boolean = false,
    val message: DeepScanReportMessage? = null,
)
