/*
 * Lists the two failure kinds, a retry failure and a cancel failure.
 */
package com.meldelia.app.feature.reports

enum class AnalysisHistoryMessage {
    RETRY_FAILED,
    CANCEL_FAILED,
}
