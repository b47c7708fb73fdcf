/*
 * Two states a store purchase can be in: pending or purchased.
 */
package com.meldelia.app.core.billing

enum class StorePurchaseState {
    PENDING,
    PURCHASED,
}
