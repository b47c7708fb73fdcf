/*
 * The four states of the billing connection, from disconnected to ready or unavailable.
 */
package com.meldelia.app.core.billing

enum class BillingConnectionState {
    DISCONNECTED,
    CONNECTING,
    READY,
    UNAVAILABLE,
}
