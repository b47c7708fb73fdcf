package com.meldelia.app.data.local.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.meldelia.app.data.local.entity.EntryPersonCrossRefEntity
import com.meldelia.app.data.local.entity.PersonEntity

/**
 * The link row is kept even when no person row matches person_id; Room then leaves dictionary
 * null.
 */
data class EntryPersonLink(
    @Embedded
    val crossRef: EntryPersonCrossRefEntity,
    @Relation(parentColumn = "person_id", entityColumn = "id")
    val dictionary: PersonEntity?,
)
