/*
 * Pairs a tag's normalized key with its display name as immutable values.
 */
package com.meldelia.app.data.local.entity

data class TagEntity(
    val normalizedKey: String,
    val displayName: String
)
