/*
 * Wraps a previous comparator and, only when it reports a tie, orders IdentityMatch values by
 * their replacement alias.
 */
package com.meldelia.app.core.analysis.deepscan

private class AliasSetAliasThenBy<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Once previous ties, both values must be IdentityMatch or the cast throws.
        val aAlias = (a as DeepScanCandidateEngine.IdentityMatch).replacement.alias
        val bAlias = (b as DeepScanCandidateEngine.IdentityMatch).replacement.alias
        return compareValues(aAlias, bAlias)
    }
}
