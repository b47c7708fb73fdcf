package com.meldelia.app.feature.reports

import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.BillingConnectionState

/**
 * Checks run in order, so a connection that is not READY wins over any product-level state.
 */
internal fun BillingCatalog.deepScanAvailability(): ReportCatalogAvailability =
    when {
        connectionState != BillingConnectionState.READY -> ReportCatalogAvailability.BILLING_UNAVAILABLE
        AnalysisProductCatalog.deepScan.productId in unavailableProductIds -> ReportCatalogAvailability.PRODUCT_UNAVAILABLE
        // singleOrNull yields null when zero or several products share the id, so duplicates count
        // as unavailable.
        products
            .singleOrNull { product -> product.productId == AnalysisProductCatalog.deepScan.productId }
            ?.formattedPrice
            ?.isNotBlank() == true -> ReportCatalogAvailability.AVAILABLE
        else -> ReportCatalogAvailability.PRODUCT_UNAVAILABLE
    }

/**
 * Null unless availability is AVAILABLE.
 */
internal fun BillingCatalog.deepScanPrice(): String? =
    deepScanAvailability()
        .takeIf { availability -> availability == ReportCatalogAvailability.AVAILABLE }
        ?.let {
            // Reached only after exactly one match with a non-blank price was found, so single
            // does not throw.
            products
                .single { product -> product.productId == AnalysisProductCatalog.deepScan.productId }
                .formattedPrice
                .takeIf { price -> price.isNotBlank() }
        }
