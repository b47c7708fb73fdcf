/*
 * States a GatewayPurchase can report: pending, purchased, or UNSPECIFIED otherwise.
 */
package com.meldelia.app.data.billing

enum class GatewayPurchaseState {
    PENDING,
    PURCHASED,
    UNSPECIFIED
}
