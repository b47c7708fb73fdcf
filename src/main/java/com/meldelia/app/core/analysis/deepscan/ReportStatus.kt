/*
 * Lists the five report lifecycle states, each paired with a fixed lowercase string key.
 */
package com.meldelia.app.core.analysis.deepscan

enum class ReportStatus(val storageKey: String) {
    QUEUED("queued"),
    RUNNING("running"),
    FAILED_RETRYABLE("failed_retryable"),
    COMPLETE("complete"),
    CANCELLED("cancelled"),
}
