/*
 * Orders SynchronicityEntry values by id ascending; passing any other type throws
 * ClassCastException at the cast.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.model.SynchronicityEntry

private class SynchronicityEntryIdOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aEntry = a as SynchronicityEntry
        val bEntry = b as SynchronicityEntry
        return compareValues(aEntry.id, bEntry.id)
    }
}
