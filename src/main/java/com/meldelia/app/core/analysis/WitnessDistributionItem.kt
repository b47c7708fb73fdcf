/*
 * Holds one witness's count within a distribution; construction rejects a blank key or name and
 * any count under one.
 */
package com.meldelia.app.core.analysis

data class WitnessDistributionItem(
    val normalizedKey: String,
    val displayName: String,
    val count: Int,
) {
    init {
        require(normalizedKey.isNotBlank()) { "Witness key must not be blank" }
        require(displayName.isNotBlank()) { "Witness display name must not be blank" }
        require(count > 0) { "Witness count must be positive" }
    }
}
