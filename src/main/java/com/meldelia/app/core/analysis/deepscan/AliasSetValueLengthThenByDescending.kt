/*
 * After previous ties, puts the IdentityMatch whose matched value has more code points first.
 */
package com.meldelia.app.core.analysis.deepscan

private class AliasSetValueLengthThenByDescending<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        return if (first != 0) {
            first
        } else {
            val aValue = (a as DeepScanCandidateEngine.IdentityMatch).match.value
            val bValue = (b as DeepScanCandidateEngine.IdentityMatch).match.value
            // Values of 5 and 3 code points compare as 3 against 5, which is negative, so the
            // 5-point value sorts first.
            compareValues(bValue.codePointCount(0, bValue.length), aValue.codePointCount(0, aValue.length))
        }
    }
}
