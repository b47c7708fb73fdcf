/*
 * Orders map entries keyed by AssociationKey by that key's first component; the entry values take
 * no part in the comparison.
 */
package com.meldelia.app.core.analysis.deepscan

private class ObservedAssociationFirstOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aEntry = a as Map.Entry<*, *>
        val bEntry = b as Map.Entry<*, *>
        val aKey = aEntry.key as DeepScanCandidateEngine.AssociationKey
        val bKey = bEntry.key as DeepScanCandidateEngine.AssociationKey
        return compareValues(aKey.first, bKey.first)
    }
}
