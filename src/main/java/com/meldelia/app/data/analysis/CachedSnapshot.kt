/*
 * Pairs a patterns snapshot with the cache key it was stored under.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.patterns.PatternsSnapshot

internal data class CachedSnapshot(
    val key: CacheKey,
    val snapshot: PatternsSnapshot
)
