/*
 * Lists two entitlement availability states, each paired with its stored string key.
 */
package com.meldelia.app.core.billing

enum class EntitlementAvailability(val storageKey: String) {
    FINALIZING("finalizing"),
    AVAILABLE("available"),
}
