/*
 * Orders map entries by their String key's code-point count, longest first, by passing b's count
 * before a's to compareValues.
 */
package com.meldelia.app.core.analysis.deepscan

private class AliasSetKeyLengthDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aKey = (a as Map.Entry<*, *>).key as String
        val bKey = (b as Map.Entry<*, *>).key as String
        return compareValues(bKey.codePointCount(0, bKey.length), aKey.codePointCount(0, aKey.length))
    }
}
