/*
 * One-shot deep-scan report events; the only case opens an entry.
 */
package com.meldelia.app.feature.reports

sealed interface DeepScanReportEffect {
    data class OpenEntry(val entryId: String) : DeepScanReportEffect
}
