/*
 * Lists the outcomes of starting a deep scan as a sealed set, so a `when` over them must cover
 * every case.
 */
package com.meldelia.app.data.deepscan

sealed interface StartDeepScanResult {
    data class Started(val reportId: String) : StartDeepScanResult
    data class ExistingReport(val reportId: String) : StartDeepScanResult
    data class NeedsEntries(val remaining: Int) : StartDeepScanResult
    data object NoEntitlement : StartDeepScanResult
}
