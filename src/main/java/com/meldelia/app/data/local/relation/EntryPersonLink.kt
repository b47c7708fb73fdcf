package com.meldelia.app.data.local.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.meldelia.app.data.local.entity.EntryPersonCrossRefEntity
import com.meldelia.app.data.local.entity.PersonEntity

/**
 * The link row is kept even when no person row matches normalized_key; Room then leaves
 * dictionary null.
 */
data class EntryPersonLink(
    @Embedded
    val crossRef: EntryPersonCrossRefEntity,
    @Relation(parentColumn = "normalized_key", entityColumn = "normalized_key")
    val dictionary: PersonEntity?,
)
