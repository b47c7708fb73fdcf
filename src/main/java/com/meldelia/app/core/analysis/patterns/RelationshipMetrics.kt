/*
 * A plain holder of relationship counts and lift; nothing here validates the values.
 */
package com.meldelia.app.core.analysis.patterns

data class RelationshipMetrics(
    val observedCount: Int,
    val expectedCount: Double?,
    val lift: Double?,
    val effectSize: Double?,
    val sampleSize: Int,
)
