/*
 * Orders SynchronicityEntry items ascending by id using compareValues, which ranks a null value
 * below any non-null value.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.SynchronicityEntry

class AnalyzeSnapshotSortedBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as SynchronicityEntry
        b as SynchronicityEntry
        return compareValues(
            a.id,
            b.id
        )
    }
}
