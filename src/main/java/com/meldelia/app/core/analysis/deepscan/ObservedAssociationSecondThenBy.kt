/*
 * Breaks ties from previous by the second component of each entry's AssociationKey, so wrapped
 * around ObservedAssociationFirstOrder it orders entries by first, then by second.
 */
package com.meldelia.app.core.analysis.deepscan

private class ObservedAssociationSecondThenBy<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        val aEntry = a as Map.Entry<*, *>
        val bEntry = b as Map.Entry<*, *>
        val aKey = aEntry.key as DeepScanCandidateEngine.AssociationKey
        val bKey = bEntry.key as DeepScanCandidateEngine.AssociationKey
        return compareValues(aKey.second, bKey.second)
    }
}
