/*
 * Three catalog states: available, or unavailable because of billing or product.
 */
package com.meldelia.app.feature.reports

enum class ReportCatalogAvailability {
    AVAILABLE,
    BILLING_UNAVAILABLE,
    PRODUCT_UNAVAILABLE,
}
