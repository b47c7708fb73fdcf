/*
 * Orders Pattern values by id with compareValues; any other type throws ClassCastException at the
 * cast.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.Pattern

private class PatternIdOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aPattern = a as Pattern
        val bPattern = b as Pattern
        return compareValues(aPattern.id, bPattern.id)
    }
}
