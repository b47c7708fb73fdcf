/*
 * Outcome of launching a billing flow: accepted, cancelled, already owned, unavailable or failed.
 */
package com.meldelia.app.core.billing

enum class BillingLaunchResult {
    ACCEPTED,
    USER_CANCELLED,
    ALREADY_OWNED,
    UNAVAILABLE,
    FAILED,
}
