/*
 * Deep-scan report notices: failed retry or cancel, or an unavailable entry.
 */
package com.meldelia.app.feature.reports

enum class DeepScanReportMessage {
    RETRY_FAILED,
    CANCEL_FAILED,
    ENTRY_UNAVAILABLE,
}
