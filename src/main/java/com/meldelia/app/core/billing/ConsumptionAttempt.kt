/*
 * Describes one try at consuming a purchase token, with its attempt count and a recovery flag.
 */
package com.meldelia.app.core.billing

data class ConsumptionAttempt(
    val purchaseToken: String,
    val attemptCount: Int,
    val mayRecoverNotOwned: Boolean,
) {
    /**
     * A blank token or a count of zero or less throws IllegalArgumentException, so no invalid
     * attempt can be built.
     */
    init {
        require(purchaseToken.isNotBlank()) { "Purchase token must not be blank" }
        require(attemptCount > 0) { "Consumption attempt count must be positive" }
    }
}
