/*
 * Lists the outcomes a deep-scan action can show, from report progress through entitlement and
 * billing states; each variant carries only the data needed to render it.
 */
package com.meldelia.app.feature.analysis

import com.meldelia.app.core.billing.BillingFailure

sealed interface DeepScanActionState {
    /**
     * remaining counts the entries still needed before a scan, e.g. 6 when 9 exist.
     */
    data class NeedsEntries(
        val remaining: Int,
        val availableCount: Int,
    ) : DeepScanActionState

    data class Buy(val formattedPrice: String) : DeepScanActionState

    data class Unavailable(val reason: BillingFailure?) : DeepScanActionState

    data class Available(val count: Int) : DeepScanActionState

    data object Pending : DeepScanActionState

    data object Finalizing : DeepScanActionState

    data class Running(val reportId: String) : DeepScanActionState

    data class Retryable(val reportId: String) : DeepScanActionState

    data class Complete(
        val reportId: String,
        val title: String,
        val summary: String,
    ) : DeepScanActionState
}
