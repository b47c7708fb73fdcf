/*
 * Links an entry id to a person key, ordered by position.
 */
package com.meldelia.app.data.local.entity

data class EntryPersonCrossRefEntity(
    val entryId: String,
    val normalizedKey: String,
    val position: Int,
)
