/*
 * Pairs tag dictionary rows with entry-to-tag links, which the repository writes dictionaries
 * first.
 */
package com.meldelia.app.data.repository

import com.meldelia.app.data.local.entity.EntryTagCrossRefEntity
import com.meldelia.app.data.local.entity.TagEntity

data class TagWrite(
    val dictionaries: List<TagEntity>,
    val crossRefs: List<EntryTagCrossRefEntity>,
)
