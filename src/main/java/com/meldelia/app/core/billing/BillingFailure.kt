/*
 * Reasons a billing operation can fail, carried by BillingEvent.Failure and consume results.
 */
package com.meldelia.app.core.billing

enum class BillingFailure {
    SERVICE_UNAVAILABLE,
    NETWORK,
    PRODUCT_UNAVAILABLE,
    ALREADY_OWNED,
    DEVELOPER_ERROR,
    UNKNOWN,
}
