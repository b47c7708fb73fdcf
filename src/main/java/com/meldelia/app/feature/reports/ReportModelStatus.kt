/*
 * Lists the four model statuses a report can carry.
 */
package com.meldelia.app.feature.reports

enum class ReportModelStatus {
    PENDING,
    LOCAL_ONLY,
    GEMINI_ASSISTED,
    NOT_APPLICABLE,
}
