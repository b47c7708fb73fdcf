/*
 * Lists the consumption states, each paired with the string key used to store it.
 */
package com.meldelia.app.core.billing

enum class ConsumptionStatus(val storageKey: String) {
    NOT_REQUESTED("not_requested"),
    IN_PROGRESS("in_progress"),
    RETRYABLE("retryable"),
    COMPLETE("complete"),
}
