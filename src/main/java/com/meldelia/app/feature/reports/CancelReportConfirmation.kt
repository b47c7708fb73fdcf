/*
 * Names the report whose cancellation awaits the user's confirmation.
 */
package com.meldelia.app.feature.reports

data class CancelReportConfirmation(
    val reportId: String,
)
