/*
 * Orders TemporalAnalyzers.TrendTargetAggregate elements by normalizedKey in ascending natural
 * order; other element types fail the cast.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Comparator

internal class TrendTargetAggregateKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as TemporalAnalyzers.TrendTargetAggregate).normalizedKey,
        (b as TemporalAnalyzers.TrendTargetAggregate).normalizedKey
    )
}
