/*
 * Orders String values by what aliasNumber returns for each; any non-String input throws
 * ClassCastException.
 */
package com.meldelia.app.core.analysis.deepscan

private class AliasNumberOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aNumber = aliasNumber(a as String)
        val bNumber = aliasNumber(b as String)
        return compareValues(aNumber, bNumber)
    }
}
