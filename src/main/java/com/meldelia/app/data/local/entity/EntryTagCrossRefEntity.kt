/*
 * Links an entry id to a tag key, ordered by position.
 */
package com.meldelia.app.data.local.entity

data class EntryTagCrossRefEntity(
    val entryId: String,
    val normalizedKey: String,
    val position: Int,
)
