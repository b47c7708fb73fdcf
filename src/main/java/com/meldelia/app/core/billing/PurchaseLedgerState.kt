/*
 * Lists the states of a ledgered purchase, each paired with its stored string key.
 */
package com.meldelia.app.core.billing

enum class PurchaseLedgerState(val storageKey: String) {
    PENDING("pending"),
    PURCHASED("purchased"),
    CANCELLED("cancelled"),
}
