package com.meldelia.app.data.local.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.meldelia.app.data.local.entity.EntryTagCrossRefEntity
import com.meldelia.app.data.local.entity.TagEntity

/**
 * The link row is kept even when no tag row matches normalized_key; Room then leaves dictionary
 * null.
 */
data class EntryTagLink(
    @Embedded
    val crossRef: EntryTagCrossRefEntity,
    @Relation(parentColumn = "normalized_key", entityColumn = "normalized_key")
    val dictionary: TagEntity?,
)
