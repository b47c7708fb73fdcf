/*
 * Maps a normalized person key to the name shown for it.
 */
package com.meldelia.app.data.local.entity

data class PersonEntity(
    val normalizedKey: String,
    val displayName: String,
)
