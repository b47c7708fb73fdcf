/*
 * Orders map entries ascending by the canonicalCheckpointKey of their
 * NormalizedRelationshipIdentity keys; entry values are never read, so the keys alone decide the
 * order.
 */
package com.meldelia.app.core.analysis.patterns

class ObservedRelationshipsSortedBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as Map.Entry<*, *>
        val key1 = a.key as NormalizedRelationshipIdentity
        b as Map.Entry<*, *>
        val key2 = b.key as NormalizedRelationshipIdentity
        return compareValues(key1.canonicalCheckpointKey, key2.canonicalCheckpointKey)
    }
}
