/*
 * Groups recent and analysis entry lists, an optional display name and the ids of entries in the
 * semantic model.
 */
package com.meldelia.app.feature.home

import com.meldelia.app.core.model.SynchronicityEntry

internal data class HomeInputs(
    val recentEntries: List<SynchronicityEntry>,
    val analysisEntries: List<SynchronicityEntry>,
    val displayName: String?,
    val semanticModelEntryIds: Set<String>,
)
