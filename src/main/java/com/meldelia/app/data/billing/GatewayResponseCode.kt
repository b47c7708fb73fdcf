/*
 * Outcome codes carried by GatewayResult, from OK through cancellation, unavailability, ownership
 * and network errors.
 */
package com.meldelia.app.data.billing

enum class GatewayResponseCode {
    OK,
    USER_CANCELED,
    SERVICE_DISCONNECTED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    DEVELOPER_ERROR,
    ERROR,
    ITEM_ALREADY_OWNED,
    ITEM_NOT_OWNED,
    NETWORK_ERROR
}
