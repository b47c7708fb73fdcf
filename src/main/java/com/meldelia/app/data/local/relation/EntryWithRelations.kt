/*
 * Loads one synchronicity entry together with its tag and person link rows. Room matches each
 * link's entry_id to the entry's id, then resolves each link's dictionary row by normalized_key.
 */
package com.meldelia.app.data.local.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.meldelia.app.data.local.entity.EntryPersonCrossRefEntity
import com.meldelia.app.data.local.entity.EntryTagCrossRefEntity
import com.meldelia.app.data.local.entity.SynchronicityEntryEntity

/**
 * An entry with no links gets empty lists, not null; a link without a dictionary match still
 * appears.
 */
data class EntryWithRelations(
    @Embedded
    val entry: SynchronicityEntryEntity,
    @Relation(
        entity = EntryTagCrossRefEntity::class,
        parentColumn = "id",
        entityColumn = "entry_id",
    )
    val tagLinks: List<EntryTagLink>,
    @Relation(
        entity = EntryPersonCrossRefEntity::class,
        parentColumn = "id",
        entityColumn = "entry_id",
    )
    val personLinks: List<EntryPersonLink>,
)
