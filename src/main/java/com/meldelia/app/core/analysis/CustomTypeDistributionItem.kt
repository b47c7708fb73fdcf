/*
 * Holds one custom type's count within a distribution; construction throws
 * IllegalArgumentException on a blank key or name, or a count below one.
 */
package com.meldelia.app.core.analysis

data class CustomTypeDistributionItem(
    val normalizedKey: String,
    val displayName: String,
    val count: Int,
) {
    init {
        require(normalizedKey.isNotBlank()) { "Custom type key must not be blank" }
        require(displayName.isNotBlank()) { "Custom type display name must not be blank" }
        require(count > 0) { "Custom type count must be positive" }
    }
}
