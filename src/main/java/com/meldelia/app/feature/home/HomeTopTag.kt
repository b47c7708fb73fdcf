/*
 * Pairs a tag's normalized key with its display name and count.
 */
package com.meldelia.app.feature.home

internal data class HomeTopTag(
    val normalizedKey: String,
    val displayName: String,
    val count: Int,
)
