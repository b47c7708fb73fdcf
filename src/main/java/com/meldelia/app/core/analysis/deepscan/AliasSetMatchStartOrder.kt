/*
 * Orders IdentityMatch values by the start index of their match range, so the smaller start index
 * comes first.
 */
package com.meldelia.app.core.analysis.deepscan

private class AliasSetMatchStartOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aMatch = a as DeepScanCandidateEngine.IdentityMatch
        val bMatch = b as DeepScanCandidateEngine.IdentityMatch
        return compareValues(aMatch.match.range.first, bMatch.match.range.first)
    }
}
