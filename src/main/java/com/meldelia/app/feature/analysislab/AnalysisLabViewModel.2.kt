package com.meldelia.app.feature.analysislab

import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.BillingConnectionState

/**
 * Null when the product is missing or listed twice, or its price is blank, so no price shows.
 */
fun BillingCatalog.currentDeepScanPrice(): String? {
    val deepScan = AnalysisProductCatalog.deepScan
    if (!deepScan.enabled || connectionState != BillingConnectionState.READY) return null
    return products
        .singleOrNull { it.productId == deepScan.productId }
        ?.formattedPrice
        ?.takeIf { it.isNotBlank() }
}
