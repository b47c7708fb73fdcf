/*
 * Breaks ties left by previous by comparing the map entries' String keys lexicographically, so
 * entries that tie there end up in key order.
 */
package com.meldelia.app.core.analysis.deepscan

private class AliasSetKeyThenBy<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        val aKey = (a as Map.Entry<*, *>).key as String
        val bKey = (b as Map.Entry<*, *>).key as String
        return compareValues(aKey, bKey)
    }
}
