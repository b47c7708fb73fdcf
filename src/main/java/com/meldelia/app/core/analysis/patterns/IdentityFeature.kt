package com.meldelia.app.core.analysis.patterns

/** Normalized identity key plus a name for display. */
data class IdentityFeature(
    val normalizedKey: String,
    val displayName: String,
) {
    init {
        // Empty or whitespace-only text throws IllegalArgumentException for either field.
        require(normalizedKey.isNotBlank()) { "Identity key must not be blank" }
        require(displayName.isNotBlank()) { "Identity display name must not be blank" }
    }
}
