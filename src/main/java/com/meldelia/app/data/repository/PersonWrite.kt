/*
 * Bundles PersonEntity rows with EntryPersonCrossRefEntity link rows so both lists travel together
 * as one value.
 */
package com.meldelia.app.data.repository

import com.meldelia.app.data.local.entity.EntryPersonCrossRefEntity
import com.meldelia.app.data.local.entity.PersonEntity

data class PersonWrite(
    val dictionaries: List<PersonEntity>,
    val crossRefs: List<EntryPersonCrossRefEntity>,
)
