/*
 * Records whether a purchase was granted, each state paired with its stored string key.
 */
package com.meldelia.app.core.billing

enum class GrantStatus(val storageKey: String) {
    NOT_GRANTED("not_granted"),
    GRANTED("granted"),
}
