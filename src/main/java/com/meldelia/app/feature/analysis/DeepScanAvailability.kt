/*
 * Picks one DeepScanActionState from the inputs by a fixed priority: an unfinished report, then
 * pending or finalizing entitlements, the entry minimum, available entitlements, an optional
 * completed report, and finally billing. The two public entry points differ only in whether a
 * completed report may be shown.
 */
package com.meldelia.app.feature.analysis

import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingConnectionState
import com.meldelia.app.core.billing.BillingFailure

fun resolveHomeDeepScanAction(inputs: DeepScanAvailabilityInputs): DeepScanActionState =
    resolveDeepScanAction(inputs = inputs, showCompletedReport = true)

fun resolveLabDeepScanAction(inputs: DeepScanAvailabilityInputs): DeepScanActionState =
    resolveDeepScanAction(inputs = inputs, showCompletedReport = false)

private fun resolveDeepScanAction(
    inputs: DeepScanAvailabilityInputs,
    showCompletedReport: Boolean,
): DeepScanActionState {
    // An in-progress or retryable report outranks every other state, so entitlements and billing
    // are not consulted while one exists.
    val nonterminalReport = inputs.nonterminalReport
    if (nonterminalReport != null) {
        return when (nonterminalReport.status) {
            ReportStatus.QUEUED,
            ReportStatus.RUNNING,
            -> DeepScanActionState.Running(nonterminalReport.id)

            ReportStatus.FAILED_RETRYABLE ->
                DeepScanActionState.Retryable(nonterminalReport.id)

            // Terminal statuses here break the caller's contract and throw IllegalStateException
            // instead of being mapped to a state.
            ReportStatus.COMPLETE,
            ReportStatus.CANCELLED,
            -> error("A nonterminal report must need attention")
        }
    }

    val entitlementSummary = inputs.entitlementSummary
    if (entitlementSummary.pending > 0) return DeepScanActionState.Pending
    if (entitlementSummary.finalizing > 0) return DeepScanActionState.Finalizing
    // With fewer than 15 entries, remaining is the gap, e.g. 9 entries give 6. This check comes
    // before available entitlements, so even owned scans wait.
    if (inputs.entryCount < 15) {
        return DeepScanActionState.NeedsEntries(
            remaining = 15 - inputs.entryCount,
            availableCount = entitlementSummary.available,
        )
    }
    if (entitlementSummary.available > 0) {
        return DeepScanActionState.Available(entitlementSummary.available)
    }
    if (showCompletedReport) {
        // Only the home path reaches here. require and requireNotNull throw
        // IllegalArgumentException if the report is not COMPLETE or has no content.
        inputs.latestCompletedReport?.let { report ->
            require(report.status == ReportStatus.COMPLETE) {
                "The latest completed report must be complete"
            }
            val content = requireNotNull(report.content) { "A completed report must have content" }
            return DeepScanActionState.Complete(
                reportId = report.id,
                title = content.title,
                summary = content.summary,
            )
        }
    }

    val productId = AnalysisProductCatalog.deepScan.productId
    // singleOrNull yields null for zero or several matching products, so duplicates fall through
    // to the Unavailable branches.
    val product = inputs.billingCatalog.products.singleOrNull { listedProduct ->
        listedProduct.productId == productId
    }
    // Buy needs a ready connection and a non-blank price. Otherwise a listed unavailable product
    // id takes precedence over a connection failure.
    return when {
        inputs.billingCatalog.connectionState == BillingConnectionState.READY &&
            product != null &&
            product.formattedPrice.isNotBlank() ->
            DeepScanActionState.Buy(product.formattedPrice)

        productId in inputs.billingCatalog.unavailableProductIds ->
            DeepScanActionState.Unavailable(BillingFailure.PRODUCT_UNAVAILABLE)

        inputs.billingCatalog.connectionState != BillingConnectionState.READY ->
            DeepScanActionState.Unavailable(BillingFailure.SERVICE_UNAVAILABLE)

        // A missing product yields no specific reason; only a listed product without a price does.
        product?.formattedPrice?.isBlank() == true ->
            DeepScanActionState.Unavailable(BillingFailure.PRODUCT_UNAVAILABLE)

        else -> DeepScanActionState.Unavailable(null)
    }
}
