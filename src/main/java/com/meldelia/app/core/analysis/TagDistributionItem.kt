/*
 * Holds one tag's count within a distribution; a blank key or name, or a count below one, fails at
 * construction.
 */
package com.meldelia.app.core.analysis

data class TagDistributionItem(
    val normalizedKey: String,
    val displayName: String,
    val count: Int,
) {
    init {
        require(normalizedKey.isNotBlank()) { "Tag key must not be blank" }
        require(displayName.isNotBlank()) { "Tag display name must not be blank" }
        require(count > 0) { "Tag count must be positive" }
    }
}
